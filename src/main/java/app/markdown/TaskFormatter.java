package app.markdown;

/**
 * Converts the markdown result of an AI task into sheet text. taskType is the task's "type" value
 * (for example "ext_node").
 */
public final class TaskFormatter extends MarkdownConverter {
    public final String taskType;

    public TaskFormatter(String taskType) {
        this.taskType = taskType;
    }
}
