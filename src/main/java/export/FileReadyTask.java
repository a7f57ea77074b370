package export;

import android.os.SystemClock;

import java.io.File;

import app.sync.TaskRunner;

/**
 * Mode 0 polls until the printed file has content (up to 21 checks, 100 ms apart), then posts
 * mode 1 to the "main" runner, which reports the result to the renderer.
 */
public final class FileReadyTask implements Runnable {
    public final PrintResultCallback owner;
    public final File file;
    public final String resultText;
    public final int mode;

    public FileReadyTask(PrintResultCallback owner, File file, String resultText, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.file = file;
        this.resultText = resultText;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                int tries = 0;
                // The length is 0 both while the file is missing and while it is still empty. The
                // loop gives up after 21 sleeps (about 2.1 s) even if nothing was written.
                while (file.length() == 0L) {
                    SystemClock.sleep(100);
                    if (++tries <= 20) continue;
                    break;
                }
                // The wait stays on this runner. Reporting is posted as a separate mode-1 task to
                // the "main" runner.
                TaskRunner.execute("main", new FileReadyTask(owner, file, resultText, 1));
                return;
            }
            default: {
                WebViewHtmlRenderer finish = owner.owner;
                // The length is checked again, so a file still empty after the wait reports null
                // instead of the path.
                if (file.length() == 0) {
                    finish.finish(null);
                } else {
                    finish.finish(resultText);
                }
                return;
            }
        }
    }
}
