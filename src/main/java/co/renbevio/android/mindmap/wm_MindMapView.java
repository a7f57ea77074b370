/*
 * Draws an interactive, zoomable mind map inside a FrameLayout and handles taps, drags, flings,
 * pinch zoom, arrow keys and in-place text editing on it. A MessageLayout lays out a TreeNode
 * tree; onDraw scales the canvas by scale and shifts every shape by offsetX/offsetY, drawing
 * connectors before node boxes because drawTopics reuses the connector paint for collapse markers.
 * Drawing also records state that input handling reads back: heading button regions in hitAreas
 * and marker rectangles in each node's tempBounds, which handleTap tests before node bounds. Edits
 * and structure changes go to a weakly held EditorCallback, mostly through tasks posted to the
 * "main" TaskRunner queue. exportBitmap lays out a copy of the map and draws it at fixed pixel
 * sizes into a standalone bitmap.
 */
package co.renbevio.android.mindmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import co.renbevio.android.wm_Application;

import app.ui.ActionRunnable2;
import app.ui.EditorTouchListener;

import app.settings.RefreshTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import app.sync.MainHandler;
import app.sync.TaskRunner;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;
import app.sync.AccountManager;

import app.editor.ui.EditableText;
import app.editor.ui.EditorGestureListener;
import app.editor.ui.SpanEditText;

import app.event.EventMessage;
import app.events.SettingsEvent;

import markdown.AttributedString;
import markdown.MarkdownParser2;
import markdown.MarkdownUtils;
import markdown.TextSpan;

import app.diagram.edge.ClickRegion;
import app.diagram.edge.ContextActionCallback;
import app.diagram.edge.EditorCallback;
import app.diagram.edge.ImageEntry;
import app.diagram.edge.LayoutBase;
import app.diagram.edge.MapTask;
import app.diagram.edge.MessageLayout;
import app.diagram.edge.TreeNode;
import app.diagram.edge.ZoomListener;

import app.theme.ThemeManager;
import app.theme.ThemePalette;

import app.ai.AiChatManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fields are public and the constructor hands this view to helper objects (ZoomListener,
 * EditorGestureListener, EditorTouchListener, RefreshTask, ContextActionCallback), so any of them
 * may read or change this state. scale is 0 until reset or setZoom sets it, and get_visible_rect
 * and setOffset divide by it.
 */
public class wm_MindMapView extends FrameLayout {
    // 1. 常量分组
    public static final int DEFAULT_MODE = 0;

    public final GestureDetector gestureDetector;

    public final ScaleGestureDetector scaleDetector;

    /**
     * These pixel sizes are computed once per instance and are shared by drawing, hit padding,
     * editor placement and scroll margins.
     */
    public final int strokeThin = DisplayUtils.dpToPx(1f, true);

    public final int strokeWidth = DisplayUtils.dpToPx(2f, true);

    public final int dashLength = DisplayUtils.dpToPx(4f, true);

    public final int padding = DisplayUtils.dpToPx(5f, true);

    public final int cornerRadius = DisplayUtils.dpToPx(8f, true);

    public final int gap = DisplayUtils.dpToPx(10f, true);

    public final int edgeMargin = DisplayUtils.dpToPx(100f, true);

    /**
     * This is the content-to-screen multiplier. onDraw applies it with canvas.scale, and input
     * code divides screen coordinates by it to get back to content coordinates. reset and
     * centerOnRoot set it to 0.65, which several formulas below also use as a fixed constant.
     */
    public float scale;

    /**
     * This value is passed through LayoutBase.nextLevel to layoutRoot, and it selects the
     * centering formula in centerOnRoot.
     */
    public int layoutIndex;

    /**
     * This is the source of the layout, node list, link ids and heading rectangles. When it is
     * null, taps, key navigation and export do nothing.
     */
    public MessageLayout mindMap = null;

    /**
     * This is the result of the last layoutRoot call. When it is null, onDraw draws nothing and
     * setOffset pins the offset to 0.
     */
    public TreeNode rootTopic = null;

    /**
     * This is the node whose frame and marker are drawn and that keyboard navigation moves from.
     * refresh restores it by title after each relayout.
     */
    public TreeNode selectedTopic = null;

    /**
     * This is the last pointer position in screen pixels. onTouchEvent turns the difference
     * between successive MOVE events into a drag delta.
     */
    public float touchX = 0;

    public float touchY = 0;

    /**
     * These are pan offsets in content units, added to every node rectangle before the canvas
     * scale applies. setOffset clamps them; centerOnRoot and reset assign them directly.
     */
    public float offsetX = 0;
    public float offsetY = 0;

    /**
     * This is obtained on the first touch event and recycled and nulled on ACTION_UP or
     * ACTION_CANCEL, so each gesture gets a fresh tracker.
     */
    public VelocityTracker velocityTracker = null;

    /**
     * This caches the viewport in content units. null forces get_visible_rect to rebuild it, which
     * setZoom and reset rely on after the scale or size changes.
     */
    public RectF visibleRect = null;

    /**
     * reset clears this flag. A matching EventMessage sets it, and it then stays set until the
     * next reset.
     */
    public boolean readOnly = false;

    // 标题按钮的点击区域
    public final ArrayList<ClickRegion> hitAreas = new ArrayList<>();

    // 工具栏高度偏移量
    public int toolbarHeight = 0;

    // 3. 编辑器相关变量
    public SpanEditText editor = null;
    /**
     * This is the floating action mode shown for a marked node. finishActionMode ends it and nulls
     * it, and most state changes call finishActionMode first.
     */
    public ActionMode actionMode = null;
    public final ContextActionCallback actionModeCallback = new ContextActionCallback(this);
    /**
     * When this is false, commitEdit asks for focus back after removing the editor, so key events
     * reach onKeyDown again. reset sets it to false and release sets it to true.
     */
    public boolean focusOnClose = true;

    // 4. 画笔相关变量
    public Paint fillPaint = null;
    /**
     * The paints are built lazily inside drawTopics and drawConnections from the current theme.
     * clearPaints nulls them so the next frame picks up new colors.
     */
    public Paint normalFillPaint = null;
    public Paint secondaryFillPaint = null;
    public Paint tertiaryFillPaint = null;
    public Paint strokePaint = null;
    public Paint selectedFillPaint = null;
    public Paint dashedPaint = null;
    public Paint handlePaint = null;
    public Paint expandStrokePaint = null;
    public Paint expandFillPaint = null;
    public TextPaint largeTextPaint = null;
    public TextPaint smallTextPaint = null;
    public TextPaint bodyTextPaint = null;
    public TextPaint statusTextPaint = null;
    public Paint connectorPaint = null;
    public Paint selectionPaint = null;

    // 5. 位图相关
    public final Bitmap aiIcon;
    /**
     * This is decoded on first use in drawTopics and nulled by clearPaints, so a theme change can
     * swap the icon resource.
     */
    public Bitmap expandIcon = null;

    // AI 迭代动画状态
    public String aiStatusText = null;
    /**
     * drawTopics decodes the three animation frames when this list is empty. reset and clearPaints
     * empty it again.
     */
    public final ArrayList<Bitmap> thinkingFrames = new ArrayList<>();
    /**
     * drawTopics draws frame 1, 2 or 3 for the values 1 to 3. Any other value draws no frame but
     * still reserves the icon's width before the status text.
     */
    public int thinkingFrameIndex = 0;

    /**
     * The callback is held weakly, so every use checks both the reference and get() for null, and
     * a collected callback silently drops the action.
     */
    public WeakReference<EditorCallback> listener = null;

    /**
     * This drives inertial panning. onTouchEvent starts a fling on release, and onDraw reads its
     * current position each frame until it finishes.
     */
    public final Scroller scroller;

    /**
     * This runs RefreshTask every 500 ms. onDetachedFromWindow cancels it and nulls it, and
     * onAttachedToWindow recreates it only when it is null.
     */
    private Timer timer;

    /**
     * The constructor creates the timer, the icon, the scroller and the detectors. It does not set
     * scale, paints or map state; reset and set_mindmap do that.
     */
    public wm_MindMapView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Because this timer already exists, the first onAttachedToWindow call sees it as non-null
        // and schedules no second task.
        timer = new Timer();

        aiIcon = BitmapFactory.decodeResource(
                getResources(),
                pro.renbevio.android.R.mipmap.mindmap_ai_keep);

        scroller = new Scroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ZoomListener(this));
        gestureDetector = new GestureDetector(context, new EditorGestureListener(1, this));
        setOnTouchListener(new EditorTouchListener(this, 2));

        // The first run fires immediately, and later runs follow every 500 ms.
        timer.schedule(new RefreshTask(3, this), 0, 500);
    }

    // 按主题名取配色，未找到时使用默认配色
    private static ThemePalette palette(String theme) {
        ThemeManager manager = ThemeManager.getInstance();
        HashMap palettes = manager.themesByName;
        return !TextUtils.isEmpty(theme) && palettes.containsKey(theme)
                ? (ThemePalette) palettes.get(theme) : manager.defaultTheme;
    }

    /**
     * Handles one tap given in screen pixels and checks for hits in order: collapse markers, then
     * heading buttons, then node bodies. If nothing is hit, the selection is cleared. Each stage
     * runs only if the earlier stages missed.
     */
    public static void handleTap(wm_MindMapView view, float screenX, float screenY, boolean isLongPress) {
        ArrayList<ClickRegion> regions = view.hitAreas;
        // The same padding enlarges every hit rectangle, so small markers and buttons are easier
        // to hit.
        int pad = view.padding;
        // 只读、无 Layout 或空图，直接忽略
        if (view.readOnly || view.mindMap == null || view.mindMap.allBlocks.isEmpty()){
            return;
        }
        // 提交编辑、关闭上下文操作模式
        view.commitEdit();
        view.finishActionMode();

        // 将屏幕坐标转换到内容坐标系
        float contentTapX = screenX / view.scale - view.offsetX;
        float contentTapY = screenY / view.scale - view.offsetY;

        boolean isHit = false;
        // 第一层：遍历节点的折叠标记区域
        for (TreeNode topic : view.mindMap.allBlocks) {
            if (topic.tempBounds == null){
                continue;
            }
            // 标记矩形扩展padding
            RectF rect = topic.tempBounds;
            RectF expandedRect = new RectF(rect.left - pad,
                    rect.top - pad,
                    rect.right + pad,
                    rect.bottom + pad);
            if (expandedRect.contains(contentTapX, contentTapY)) {
                if (view.listener != null && view.listener.get() != null) {
                    // This posts a MapTask with code 3 for the node. The hit is counted even when
                    // no listener is attached, so the later stages do not run.
                    TaskRunner.execute("main",
                            new MapTask(view, topic, 3));
                }
                isHit = true;
                break; // 命中后立即结束遍历
            }
        }

        // 第二层：遍历标题按钮命中区域（仅第一层未命中时执行）
        if (!isHit && !regions.isEmpty()) {
            // Heading button rectangles already include the pan offset, so only the scale is
            // removed from the tap. For example, screenX 650 at scale 0.65 is compared as 1000.
            for (ClickRegion region : regions) {
                // 标题命中区域 = 按钮矩形扩展padding
                RectF rect = region.rect;
                RectF clkRegion = new RectF(
                        rect.left - pad,
                        rect.top - pad,
                        rect.right + pad,
                        rect.bottom + pad);
                if (clkRegion.contains(screenX / view.scale, screenY / view.scale)) {
                    if (view.listener != null && view.listener.get() != null) {
                        TaskRunner.execute("main",
                                new androidx.browser.trusted.DispatchRunnable(27, view, region));
                    }
                    isHit = true;
                    break; // 命中后立即结束遍历
                }
            }
        }

        // 第三层：命中节点本身（仅前两层未命中时执行）
        if (!isHit) {
            // allBlocks is searched in order and the first node whose enlarged rectangle contains
            // the tap stops the loop. If that node is a link node, hitNode stays null and the tap
            // falls through to the deselect stage.
            TreeNode hitNode = null;
            if (view.mindMap != null) {
                for (TreeNode topic : view.mindMap.allBlocks) {
                    RectF rect = new RectF(topic.bounds);

                    // 把折叠标记的区域并入节点矩形
                    if (topic.orientation > 0 &&
                            ((topic.children != null && !topic.children.isEmpty()) || topic.hidden)){
                        PointF pt = topic.getStartPoint();

                        PointF pointF = new PointF(Math.round(pt.x), Math.round(pt.y));

                        // The marker is a square of twice this half-size around the rounded start
                        // point. For example, dpToPx(16) = 48 gives size 24 and a 48 x 48 rect.
                        float size = Math.round(DisplayUtils.dpToPx(16f, true) / 2f);
                        PointF point = new PointF(pointF.x - size, pointF.y - size);
                        RectF markRect = new RectF(point.x, point.y, point.x + size * 2f, size * 2f + point.y);

                        // These four comparisons grow rect into the union of the node bounds and
                        // the marker square.
                        if (markRect.left < rect.left) {
                            rect.left = markRect.left;
                        }
                        if (markRect.top < rect.top) {
                            rect.top = markRect.top;
                        }
                        if (markRect.right > rect.right) {
                            rect.right = markRect.right;
                        }
                        if (markRect.bottom > rect.bottom) {
                            rect.bottom = markRect.bottom;
                        }
                    }

                    if (rect.contains(contentTapX, contentTapY)) {
                        // 链接节点不可选中
                        if (!view.mindMap.linkIds.contains(topic.title)) {
                            hitNode = topic;
                        }
                        break; // 命中即停止
                    }
                }
            }
            if (hitNode != null) {

                // selectTopic runs only when the target changes, so tapping the selected node
                // again does not re-notify the listener or re-scroll.
                if (view.selectedTopic != hitNode) {
                    view.selectTopic(hitNode);
                }

                // A long press on a marked node opens the editor without select-all. Any other tap
                // shows the floating action mode for a marked node.
                if (isLongPress && hitNode.marked) {
                    if (view.selectedTopic == null) return;
                    view.startEdit(view.selectedTopic, false);
                } else {
                    view.finishActionMode();

                    if (view.selectedTopic != null && view.selectedTopic.marked && !view.readOnly) {
                        view.actionMode = view.startActionMode(view.actionModeCallback, ActionMode.TYPE_FLOATING);
                    }
                }

                isHit = true;
            }
        }

        // 第四层：取消选中（全程无命中，且有选中节点 → 取消选中+关闭上下文菜单）
        if (!isHit && view.selectedTopic != null) {
            view.selectTopic(null);
            view.finishActionMode();
        }
    }

    /**
     * Collects the path of this node and of every descendant, collapsed or not, into outPath in
     * content coordinates. exportBitmap then shifts the combined path once.
     */
    public static void addBranchPaths(TreeNode topic, Path outPath)  {
        // 添加当前节点路径
        Path p = topic.buildPath();
        if (p != null) {
            outPath.addPath(p);
        }
        // 递归添加子节点路径
        if (topic.children != null && !topic.children.isEmpty()) {
            for (TreeNode child : topic.children) {
                addBranchPaths(child, outPath);
            }
        }
    }

    /**
     * Export renderer. It uses fixed pixel sizes and a fixed 100 px shift instead of
     * offsetX/offsetY and dpToPx, so exportBitmap must offset its connector path by the same
     * 100. It recurses into every child, collapsed or not.
     */
    public static void drawTopicTree(TreeNode topic, Canvas canvas, Paint lightFillPaint, Paint slatePaint, Paint tertPaint, Paint strokePaint,
                                      TextPaint textPaint, TextPaint textPaintLight, TextPaint textPaintSmall)  {
        // 取出rect
        RectF bounds = topic.bounds;
        // 1. 绘制主题背景
        ArrayList<ImageEntry> tags = topic.outgoingEdges;
        // The node level picks the fill and the top inset. In a node of level 0, gap is 20 and
        // each label starts 40 px below the previous stack. Level 1 gives 15 and 30, and any other
        // level gives 10 and 20.
        int orientation = topic.orientation;
        float gap = 10f;
        // 确定填充画笔
        Paint currFillPaint;
        // Levels 0 and 1 get their own fills. Every other level uses the third fill, and only
        // level 2 adds a border.
        if (orientation == 0) {
            currFillPaint = lightFillPaint;
            gap *= 2f;
        } else if (orientation == 1) {
            currFillPaint = slatePaint;
            gap *= 1.5f;
        } else {
            currFillPaint = tertPaint;
        }

        // 导出图像四周留 100 边距
        RectF shifted = new RectF(bounds.left + 100f,
                bounds.top + 100f,
                bounds.right + 100f,
                bounds.bottom + 100f);
        // 绘制背景矩形
        canvas.drawRoundRect(shifted, 16f, 16f, currFillPaint);
        // 画边框
        if (orientation == 2) {
            canvas.drawRoundRect(shifted, 16f, 16f, strokePaint);
        }
        // 2. 绘制内容标签
        if (!tags.isEmpty()) {
            // Labels stack downward. Each one advances edgeOffsetY by its height plus 20, so with
            // heights 50 and 80 the second label starts 70 px lower than the first.
            float edgeOffsetY = 0;

            // 遍历所有tag
            for (ImageEntry edge : tags) {
                // 设置Y坐标
                float offsetY = gap * 2f;

                String type = edge.type;
                float regionHeight = edge.height;
                float regionWidth = edge.width;
                Bitmap bitmap = edge.bitmap;

                // 绘制文本
                if ("text".equals(type)) {
                    // The text paint follows the same level mapping as the fill: the first paint
                    // for level 0, the second for level 1, and the third for all others.
                    TextPaint textPaint1;
                    if (orientation == 0) {
                        textPaint1 = textPaint;
                    } else if (orientation == 1) {
                        textPaint1 = textPaintLight;
                    } else {
                        textPaint1 = textPaintSmall;
                    }

                    // 创建StaticLayout直接绘制
                    final StaticLayout layout = StaticLayout.Builder
                            .obtain(
                                    edge.text,
                                    0,
                                    edge.text.length(),
                                    textPaint1,
                                    (int) Math.ceil(regionWidth)
                            )
                            .setIncludePad(false)
                            .setLineSpacing(0, 1)
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .build();

                    canvas.save();
                    // The label is centered horizontally in the node. A 300 px node with a 200 px
                    // label starts 50 px in, plus the fixed 100 px export shift.
                    canvas.translate((bounds.width() - regionWidth) / 2f + bounds.left + 100f,
                            bounds.top + edgeOffsetY + offsetY + 100f);
                    layout.draw(canvas);
                    canvas.restore();
                } else if ("image".equals(edge.type)) {
                    // 计算图片的居中显示区域
                    final int imgInt = Math.round(regionWidth);
                    final int areaHeight = Math.round(regionHeight);

                    int left = (int) Math.floor((bounds.width() - imgInt) / 2f + bounds.left + 100f);
                    int top = Math.round(bounds.top + edgeOffsetY + offsetY + 100f);

                    // 计算目标绘制区域
                    Rect destRect = new Rect(left, top, left + imgInt, areaHeight + top);

                    // The raw bitmap size is compared here. The on-screen drawTopics converts it
                    // with dpToPx first.
                    int imgWidth = bitmap.getWidth();
                    int imgHeight = bitmap.getHeight();

                    // 如果图片尺寸小于区域，居中显示
                    if (imgWidth < imgInt) {
                        destRect = new Rect(
                                destRect.left + (destRect.width() - imgWidth) / 2,
                                destRect.top,
                                destRect.left + (destRect.width() - imgWidth) / 2 + imgWidth,
                                destRect.bottom);
                    }

                    // The same centering is applied vertically when the bitmap is shorter than the
                    // box.
                    if (imgHeight < destRect.height()) {
                        destRect = new Rect(
                                destRect.left,
                                destRect.top + (destRect.height() - imgHeight) / 2,
                                destRect.right,
                                destRect.top + (destRect.height() - imgHeight) / 2 + imgHeight);
                    }

                    // 源矩形（整个图片）
                    Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    // The save/restore pair keeps the rounded clip from leaking into later labels
                    // and sibling nodes.
                    canvas.save();
                    // 圆角裁剪
                    Path clip = new Path();
                    clip.addRoundRect(new RectF(destRect), 16f, 16f, Path.Direction.CW);
                    canvas.clipPath(clip);
                    // 绘制图片
                    canvas.drawBitmap(bitmap, srcRect, destRect, null);
                    canvas.restore();
                }
                // 更新偏移量
                edgeOffsetY += regionHeight + (Math.round(20f));
            }
        }
        // 3. 递归绘制子节点
        if (topic.children != null && !topic.children.isEmpty()) {
            for (TreeNode child : topic.children) {
                drawTopicTree(child, canvas, lightFillPaint, slatePaint, tertPaint, strokePaint,
                        textPaint, textPaintLight, textPaintSmall);
            }
        }
    }

    /**
     * Ends the action mode, unregisters from EventBus and drops the editor. The editor is removed
     * without commitEdit, so its text is not passed to renameTopic.
     */
    public final void release() {
        focusOnClose = true;
        finishActionMode();

        // reset() calls register(this) only when isRegistered(this) is false, and this calls
        // unregister(this) only when it is true, so the two stay paired.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // 清理编辑器资源
        if (editor != null) {
            hideKeyboard();
            removeView(editor);
            editor = null;
        }
    }

    /**
     * The timer is cancelled here and rebuilt in onAttachedToWindow, so a view that is detached
     * and reattached keeps refreshing.
     */
    @Override
    public final void onDetachedFromWindow() {
        release();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The timer is rescheduled only if detach nulled it, which prevents two refresh tasks from
     * running at once.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RefreshTask(3, this), 0, 500);
        }
    }

    //==================== 渲染方法组 ====================
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no layout, the frame returns before hitAreas is cleared, so the previous frame's
        // regions stay in the list.
        if (rootTopic == null){
            return;
        }

        // 滚动处理
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX(), scroller.getCurrY());
            invalidate(); // 持续刷新，直到滚动完成
        }

        // Only buttons drawn in this frame stay tappable.
        hitAreas.clear();
        // 应用缩放
        canvas.save();
        // After this call, all drawing uses content coordinates plus the offset. The matching
        // restore is at the end of the method.
        canvas.scale(scale, scale);
        // 1. 绘制连接线
        drawConnections(rootTopic, canvas);

        // 2. 绘制主题矩形
        drawTopics(rootTopic, canvas);
        // 标题 AI / 展开按钮
        if (mindMap != null && !mindMap.headingRects.isEmpty()) {
            // Sizes are divided by the default scale 0.65 so the buttons match their dp size
            // exactly at default zoom and grow or shrink with the zoom. For example, an 84 px
            // button becomes about 129.2 content units, which is 84 px on screen at 0.65.
            float cornerRad = cornerRadius;
            // 按默认缩放 0.65 换算的尺寸
            float paddingCompensation = padding / 0.65f;
            float sizeComp = DisplayUtils.dpToPx(28f, true) / 0.65f;

            // Each entry in headingRects gives a heading key and its frame in content coordinates.
            // A null frame is skipped and gets no buttons.
            for (String heading : (Set<String>) mindMap.headingRects.keySet()) {
                RectF headingButton = (RectF) mindMap.headingRects.get(heading);
                if (headingButton == null) {
                    continue;
                }

                // The frame is shifted by the pan so it moves with the nodes.
                RectF frame = new RectF(
                        headingButton.left + offsetX,
                        headingButton.top + offsetY,
                        headingButton.right + offsetX,
                        headingButton.bottom + offsetY
                );

                // 标题区域的虚线框
                canvas.drawRoundRect(frame, cornerRad, cornerRad, dashedPaint);
                // AI 按钮（右下角）
                final RectF aiRect = new RectF(
                        frame.right - sizeComp - paddingCompensation,
                        frame.bottom - sizeComp - paddingCompensation,
                        frame.right - paddingCompensation,
                        frame.bottom - paddingCompensation
                );
                canvas.drawRoundRect(aiRect, cornerRad, cornerRad, handlePaint);
                // 居中绘制AI图标
                canvas.drawBitmap(aiIcon,
                        androidx.activity.result.StringConcatUtils.A(aiRect.width(), aiIcon.getWidth(), 2.0F, aiRect.left),
                        androidx.activity.result.StringConcatUtils.A(aiRect.height(), aiIcon.getHeight(), 2.0F, aiRect.top),
                        null);
                // 保存AI按钮的点击区域
                hitAreas.add(new ClickRegion(heading, aiRect, 2));

                // 展开按钮（AI 按钮左侧）
                final RectF openRect = new RectF(
                        aiRect.left - sizeComp - paddingCompensation,
                        aiRect.top,
                        aiRect.left - paddingCompensation,
                        aiRect.bottom
                );
                canvas.drawRoundRect(openRect, cornerRad, cornerRad, expandFillPaint);
                canvas.drawRoundRect(openRect, cornerRad, cornerRad, expandStrokePaint);
                // 居中绘制展开图标
                canvas.drawBitmap(expandIcon,
                        androidx.activity.result.StringConcatUtils.A(openRect.width(), expandIcon.getWidth(), 2.0F, openRect.left),
                        androidx.activity.result.StringConcatUtils.A(openRect.height(), expandIcon.getHeight(), 2.0F, openRect.top),
                        null);
                // 保存展开按钮的点击区域
                hitAreas.add(new ClickRegion(heading, openRect, 1));
            }
        }
        canvas.restore();
    }

    /**
     * Draws this node's connector path, then recurses into the children of expanded nodes. It
     * builds connectorPaint when clearPaints has nulled it, using the theme color for a null theme
     * name.
     */
    public final void drawConnections(TreeNode topic, Canvas canvas) {
        if (connectorPaint == null) {
            // Paint（连接线）
            connectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            connectorPaint.setStyle(Paint.Style.STROKE);
            connectorPaint.setColor(ThemeManager.getInstance().getThemeColor(null));
            connectorPaint.setStrokeWidth(strokeWidth);
        }
        // A node whose buildPath returns null draws nothing here, but its children are still
        // visited.
        Path connector = topic.buildPath();
        if (connector != null){
            // 对Path做平移，而非画布
            connector.offset(offsetX, offsetY);

            // The root's path is drawn without any visibility checks.
            if (topic.parent == null) {
                canvas.save();
                canvas.drawPath(connector, connectorPaint);
                canvas.restore();
            } else {
                RectF child = new RectF(
                        topic.bounds.left + offsetX,
                        topic.bounds.top + offsetY,
                        topic.bounds.right + offsetX,
                        topic.bounds.bottom + offsetY);

                RectF parentRect = new RectF(
                        topic.parent.bounds.left + offsetX,
                        topic.parent.bounds.top + offsetY,
                        topic.parent.bounds.right + offsetX,
                        topic.parent.bounds.bottom + offsetY);

                // 父节点折叠或两端都不可见时不画线；子节点过多时跳过远处的线
                if (!topic.parent.hidden && !(child.bottom < 0 && parentRect.bottom < 0) && !(child.right < 0 && parentRect.right < 0)
                        && !(child.top > get_visible_rect().bottom && parentRect.top > get_visible_rect().bottom)
                        && !(child.left > get_visible_rect().right && parentRect.left > get_visible_rect().right)
                        && (topic.parent.children.size() <= 200
                        || !(child.top < -10000) && !(child.bottom > 10000) && !(child.left < -10000) && !(child.right > 10000))) {
                    canvas.save();
                    canvas.drawPath(connector, connectorPaint);
                    canvas.restore();
                }
            }
        }
        // 递归绘制子节点的连接线（折叠节点不递归）
        if (topic.children != null && !topic.children.isEmpty() && !topic.hidden) {
            for (TreeNode child : topic.children) {
                drawConnections(child, canvas);
            }
        }
    }

    /**
     * 递归绘制节点内容、背景、AI 思考状态、选中框与折叠标记
     */
    public final void drawTopics(TreeNode topic, Canvas canvas) {
        // Each paint is rebuilt only when null, so after clearPaints the next frame reads the
        // theme colors again. Most of the work below runs once per rebuild, not once per node.
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(ThemeManager.getInstance().defaultTheme.markedBackground());
        }
        if (normalFillPaint == null) {
            normalFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            normalFillPaint.setStyle(Paint.Style.FILL);
            normalFillPaint.setColor(palette(null).getProgressColor());
        }
        if (secondaryFillPaint == null) {
            secondaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            secondaryFillPaint.setStyle(Paint.Style.FILL);
            secondaryFillPaint.setColor(palette(null).slateColor());
        }
        if (tertiaryFillPaint == null) {
            tertiaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tertiaryFillPaint.setStyle(Paint.Style.FILL);
            // Color 0 is fully transparent ARGB, so nodes above level 1 have no visible fill, and
            // only level 2 gets the theme border.
            tertiaryFillPaint.setColor(0);
        }

        // 边框画笔（主题边框色）
        int w = strokeWidth;
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(ThemeManager.getInstance().getThemeColor(null));
            strokePaint.setStrokeWidth(w);
        }
        // AI 思考中节点的填充画笔
        if (selectedFillPaint == null) {
            selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedFillPaint.setStyle(Paint.Style.FILL);
            selectedFillPaint.setColor(ThemeManager.getInstance().defaultTheme.backgroundTintColor());
        }

        // 虚线边框画笔
        float x = dashLength, y = strokeThin;
        if (dashedPaint == null) {
            dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dashedPaint.setStyle(Paint.Style.STROKE);
            dashedPaint.setColor(ThemeManager.getInstance().defaultTheme.pressedColor());
            // 虚线效果：实线段与间隔段等长，0偏移
            dashedPaint.setPathEffect(new DashPathEffect(new float[]{x, x}, 0));
            dashedPaint.setStrokeWidth(y);
        }
        // AI 按钮背景画笔
        if (handlePaint == null) {
            handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(ThemeManager.getInstance().defaultTheme.selectedBlueColor());
        }
        // 展开按钮描边画笔
        if (expandStrokePaint == null) {
            expandStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            expandStrokePaint.setStyle(Paint.Style.STROKE);
            expandStrokePaint.setColor(ThemeManager.getInstance().defaultTheme.elevatedColor());
            expandStrokePaint.setStrokeWidth(y);
        }
        // 展开按钮背景画笔
        if (expandFillPaint == null) {
            expandFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            expandFillPaint.setStyle(Paint.Style.FILL);
            expandFillPaint.setColor(ThemeManager.getInstance().defaultTheme.backgroundTintColor());
        }

        // The icon's resource id comes from ThemeManager, so clearPaints lets a theme change pick
        // a different image.
        if (expandIcon == null){
            expandIcon = BitmapFactory.decodeResource(getResources(),
                    ThemeManager.getInstance().mindmapAiDiscardIconRes);
        }

        // 文本画笔
        if (largeTextPaint == null) {
            largeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            largeTextPaint.setColor(palette(null).getButtonTextColor());
            int textSize = Math.round(36f);
            largeTextPaint.setTextSize(DisplayUtils.dpToPx(textSize, false));
            largeTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
        }
        if (smallTextPaint == null) {
            smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            smallTextPaint.setColor(palette(null).checkmarkColor());
            int textSize = Math.round(27f);
            smallTextPaint.setTextSize(DisplayUtils.dpToPx(textSize, false));
            smallTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
        }
        if (bodyTextPaint == null) {
            bodyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bodyTextPaint.setColor(palette(null).getButtonTextColor());
            bodyTextPaint.setTextSize(DisplayUtils.dpToPx(18, false));
            bodyTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
        }

        // 选中框画笔
        if (selectionPaint == null){
            selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setColor(ThemeManager.getInstance().defaultTheme.accentGrayColor());
            selectionPaint.setStrokeWidth(strokeWidth);
        }

        // The status line is chosen once and kept until SettingsEvent or reset nulls it. Whether
        // AiChatManager has been called, and then whether the account is subscribed, decides which
        // resource string is used.
        if (aiStatusText == null) {
            if (AiChatManager.getInstance().called){
                if (AccountManager.getInstance().isSubscribed()){
                    aiStatusText = wm_Application.getResourceString(pro.renbevio.android.R.string.ai_limited_member);
                }else {
                    aiStatusText = wm_Application.getResourceString(pro.renbevio.android.R.string.ai_limited);
                }
            }else {
                aiStatusText = wm_Application.getResourceString(pro.renbevio.android.R.string.ai_thinking) + "...";
            }
        }

        // This paint also depends on the called flag, so SettingsEvent nulls it together with
        // aiStatusText.
        if (statusTextPaint == null) {
            statusTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if (AiChatManager.getInstance().called){
                statusTextPaint.setColor(ThemeManager.getInstance().defaultTheme.errorColor());
            }else {
                statusTextPaint.setColor(ThemeManager.getInstance().defaultTheme.bubbleColor());
            }
            statusTextPaint.setTextSize(DisplayUtils.dpToPx(18, false));
        }

        // The three animation frames are decoded together, so later indexing 0 to 2 is within
        // range whenever the list was filled here.
        if (thinkingFrames.isEmpty()) {
            thinkingFrames.add(BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking1));
            thinkingFrames.add(BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking2));
            thinkingFrames.add(BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking3));
        }

        final float corner = cornerRadius;
        // 取出rect
        RectF bounds = topic.bounds;
        ArrayList<ImageEntry> tags = topic.outgoingEdges;
        int orientation = topic.orientation;

        // 添加offsetX和offsetY
        RectF clipped = new RectF(bounds.left + offsetX,
                bounds.top + offsetY,
                bounds.right + offsetX,
                bounds.bottom + offsetY);

        // 仅绘制可见区内的节点
        if (!(clipped.left >= get_visible_rect().right) && !(clipped.right <= get_visible_rect().left)
                && !(clipped.top >= get_visible_rect().bottom) && !(clipped.bottom <= get_visible_rect().top)) {

            final int pad = padding;

            // AI 思考中的占位节点
            if (topic.laidOut) {
                // 填充 + 虚线边框
                canvas.drawRoundRect(clipped, corner, corner, selectedFillPaint);
                canvas.drawRoundRect(clipped, corner, corner, dashedPaint);

                // The content starts 10 dp inside the box's left edge, rounded to a whole pixel.
                int startLeft = DisplayUtils.dpToPx(10f, false);
                float contentWidth = Math.round(clipped.left + startLeft);

                float totalContentWidth = 0;

                // 未达到限制时绘制思考动画
                if (!AiChatManager.getInstance().called) {
                    final Bitmap thinkingIcon = thinkingFrames.get(0);
                    // The frame is centered vertically using the first frame's height for all
                    // three frames.
                    float centerY = clipped.top + (clipped.height() - thinkingIcon.getHeight()) / 2f;
                    float aiIconMarginEnd = pad;

                    if (thinkingFrameIndex == 1){
                        canvas.drawBitmap(thinkingIcon, Math.round(contentWidth), Math.round(centerY), null);
                    }else if (thinkingFrameIndex == 2){
                        canvas.drawBitmap(thinkingFrames.get(1), Math.round(contentWidth), Math.round(centerY), null);
                    }else if (thinkingFrameIndex == 3){
                        canvas.drawBitmap(thinkingFrames.get(2), Math.round(contentWidth), Math.round(centerY), null);
                    }

                    // The icon width plus padding is reserved even when no frame was drawn, so the
                    // text does not jump between animation steps.
                    totalContentWidth += thinkingIcon.getWidth() + aiIconMarginEnd;
                }

                Paint.FontMetrics fm = statusTextPaint.getFontMetrics();
                float fontHeight = fm.bottom - fm.top;
                // The baseline is chosen so the font's full height is centered. A 100 px box with
                // a 40 px font height and fm.top of -32 puts the baseline 30 + 32 = 62 px below
                // the top.
                float textDrawY = clipped.top + (clipped.height() - fontHeight) / 2f - fm.top;

                // 状态文字
                canvas.drawText(aiStatusText,
                        contentWidth + totalContentWidth, textDrawY, statusTextPaint);

            } else {
                // 绘制rect
                if (orientation == 0) {
                    canvas.drawRoundRect(clipped, corner, corner, normalFillPaint);
                } else if (orientation == 1) {
                    canvas.drawRoundRect(clipped, corner, corner, secondaryFillPaint);
                } else if (orientation == 2) {
                    // 正文加边框
                    canvas.drawRoundRect(clipped, corner, corner, tertiaryFillPaint);
                    canvas.drawRoundRect(clipped, corner, corner, strokePaint);
                } else {
                    canvas.drawRoundRect(clipped, corner, corner, tertiaryFillPaint);
                }

                // 绘制内容标签
                if (tags != null && !tags.isEmpty()) {
                    float edgeOffsetY = 0;

                    for (ImageEntry edge : tags) {
                        // 顶部内边距随层级变化
                        float labelOffset = 10f;
                        if (orientation == 0) {
                            labelOffset *= 2f;
                        } else if (orientation == 1) {
                            labelOffset *= 1.5f;
                        }

                        labelOffset = DisplayUtils.dpToPx(labelOffset, false);

                        String type = edge.type;
                        float regionHeight = edge.height;
                        float regionWidth = edge.width;
                        Bitmap bitmap = edge.bitmap;

                        // 绘制文本
                        if ("text".equals(type)) {
                            TextPaint textPaint1;
                            if (orientation == 0) {
                                textPaint1 = largeTextPaint;
                            } else if (orientation == 1) {
                                textPaint1 = smallTextPaint;
                            } else {
                                textPaint1 = bodyTextPaint;
                            }

                            final StaticLayout layout = StaticLayout.Builder
                                    .obtain(
                                            edge.text,
                                            0,
                                            edge.text.length(),
                                            textPaint1,
                                            (int) Math.ceil(regionWidth)
                                    )
                                    .setIncludePad(false)
                                    .setLineSpacing(0, 1)
                                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                    .build();

                            canvas.save();
                            // The label is centered horizontally in the node, then offset by the
                            // label's stacking position and the pan.
                            canvas.translate((bounds.width() - regionWidth) / 2f + bounds.left + offsetX,
                                    bounds.top + edgeOffsetY + labelOffset + offsetY);
                            layout.draw(canvas);
                            canvas.restore();
                        } else if ("image".equals(edge.type)) {
                            // 计算图片的居中显示区域
                            final int imgInt = Math.round(regionWidth);
                            final int areaHeight = Math.round(regionHeight);

                            int left = (int) Math.floor(androidx.activity.result.StringConcatUtils.A(bounds.width(), imgInt, 2.0F,
                                    bounds.left + offsetX));
                            int top = Math.round(bounds.top + offsetY + edgeOffsetY + labelOffset);

                            // 计算目标绘制区域
                            Rect destRect = new Rect(left, top, left + imgInt, areaHeight + top);

                            // The bitmap is scaled with dpToPx before it is compared to the
                            // label area. The export path uses the raw size.
                            int imgWidth = DisplayUtils.dpToPx(bitmap.getWidth(), false);
                            int imgHeight = DisplayUtils.dpToPx(bitmap.getHeight(), false);

                            // 如果图片尺寸小于区域，居中显示
                            if (imgWidth < imgInt) {
                                destRect = new Rect(
                                        destRect.left + (destRect.width() - imgWidth) / 2,
                                        destRect.top,
                                        destRect.left + (destRect.width() - imgWidth) / 2 + imgWidth,
                                        destRect.bottom);
                            }

                            if (imgHeight < destRect.height()) {
                                destRect = new Rect(
                                        destRect.left,
                                        destRect.top + (destRect.height() - imgHeight) / 2,
                                        destRect.right,
                                        destRect.top + (destRect.height() - imgHeight) / 2 + imgHeight);
                            }

                            // 源矩形（整个图片）
                            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                            canvas.save();
                            // 圆角裁剪
                            Path clip = new Path();
                            clip.addRoundRect(new RectF(destRect), corner, corner, Path.Direction.CW);
                            canvas.clipPath(clip);
                            canvas.drawBitmap(bitmap, srcRect, destRect, null);
                            canvas.restore();
                        }
                        // 更新偏移量
                        edgeOffsetY += edge.height + gap;
                    }
                }

                // 绘制选中状态的边框
                if (selectedTopic == topic) {
                    RectF activeRect = new RectF(
                            clipped.left - pad,
                            clipped.top - pad,
                            clipped.right + pad,
                            clipped.bottom + pad);

                    canvas.save();
                    canvas.drawRoundRect(activeRect, corner, corner, selectionPaint);
                    canvas.restore();
                }
            }
        }

        // 绘制折叠标记
        if (topic.hidden || selectedTopic == topic) {
            Path path = null;
            if (orientation > 0 && ((topic.children != null && !topic.children.isEmpty()) || topic.hidden)){
                PointF pt = topic.getStartPoint();

                PointF pointF = new PointF(Math.round(pt.x), Math.round(pt.y));

                // The marker is a circle of radius size around the rounded start point. markRect
                // is its bounding square in content coordinates without the pan, which is the
                // space handleTap tests.
                int size = Math.round(DisplayUtils.dpToPx(16f, true) / 2f);
                PointF point = new PointF(pointF.x - size, pointF.y - size);
                RectF markRect = new RectF(point.x, point.y, point.x + size * 2f, point.y + size * 2f);

                topic.tempBounds = markRect;

                path = new Path(); // 圆圈
                path.addCircle(pointF.x, pointF.y, size, Path.Direction.CW);

                // For a collapsed node, a line is added from the circle's edge to the end point,
                // leaving from the side nearest the node.
                if (topic.hidden) {
                    // 折叠时从圆圈连到节点
                    if (pointF.y == topic.getEndPoint().y) {
                        if (pointF.x > topic.bounds.left + topic.bounds.width() / 2f){
                            path.moveTo(point.x, pointF.y);
                        } else {
                            path.moveTo(point.x + markRect.width(), pointF.y);
                        }
                    } else {
                        // Otherwise the line is vertical. A marker above the node's center starts
                        // at the circle's bottom edge, and otherwise at its top edge.
                        if (pointF.y < topic.bounds.top + topic.bounds.height() / 2f){
                            path.moveTo(pointF.x, point.y + markRect.height());
                        } else {
                            path.moveTo(pointF.x, point.y);
                        }
                    }

                    PointF pointZ = topic.getEndPoint();
                    path.lineTo(pointZ.x, pointZ.y);
                }

                // 横线（减号）；折叠时再加竖线成加号
                int width = DisplayUtils.dpToPx(3f, true);
                float startY = point.y + size;
                path.moveTo(point.x + width, startY);
                path.lineTo(point.x + markRect.width() - width, startY);

                if (topic.hidden) {

                    float endX = point.x + size;
                    path.moveTo(endX, point.y + width);
                    path.lineTo(endX, point.y + markRect.height() - width);
                }
            }else {
                // tempBounds is cleared when the node has no marker, so handleTap's first stage
                // ignores it.
                topic.tempBounds = null;
            }

            if (path != null){
                // The filled circle is outlined with connectorPaint. This works because onDraw
                // calls drawConnections before drawTopics in the same frame, so that paint is
                // already built.
                path.offset(offsetX, offsetY);

                canvas.save();

                canvas.drawPath(path, fillPaint); // 背景填充
                canvas.drawPath(path, connectorPaint); // 轮廓
                canvas.restore();
            }
        }

        // 递归绘制子节点（折叠节点不递归）
        if (topic.children != null && !topic.children.isEmpty() && !topic.hidden) {
            for (TreeNode child : topic.children) {
                drawTopics(child, canvas);
            }
        }
    }

    /**
     * Delivered through the EventBus registration made in reset. A successful message whose "guid"
     * equals the map's contentTag locks the map read-only and shows a notice if a listener is
     * attached.
     */
    @Subscribe
    public void onEvent(EventMessage messageEvent) {
        if (messageEvent.success){
            HashMap<String, String> map = messageEvent.data;
            if (map != null && mindMap != null && mindMap.contentTag != null){
                String guid = map.get("guid");
                if (guid != null && mindMap.contentTag.equals(guid)){
                    readOnly = true;
                    if (listener != null && listener.get() != null){
                        (listener.get())
                                .showMessage(pro.renbevio.android.R.string.mindmap_readonly);
                    }
                }
            }
        }
    }

    /**
     * On a changed setting, a thinking map reloads its text, and the cached status line and paint
     * are dropped. refresh(false) then relays out and clears all paints without re-centering.
     */
    @Subscribe
    public void onEvent(SettingsEvent messageEvent) {
        if (messageEvent.changed){

            // Only maps with thinking set reload their text here.
            if (mindMap != null && mindMap.thinking){
                mindMap.loadFromText();
            }
            aiStatusText = null;
            statusTextPaint = null;
            refresh(false);
        }
    }

    // 工具方法
    private RectF get_visible_rect(){
        // 可见矩形（内容坐标系）
        if (visibleRect == null){
            visibleRect = new RectF(
                    0,
                    0,
                    getWidth() / scale,
                    (getHeight() - toolbarHeight) / scale);
        }
        return visibleRect;
    }

    // 设置偏移并限制在可拖动范围内
    public final void setOffset(float x, float y) {
        if (rootTopic == null) {
            offsetX = 0;
            offsetY = 0;
            return;
        }

        offsetX = x;
        offsetY = y;

        offsetX = Math.min(offsetX, (float) getWidth() / scale - 100f);
        offsetY = Math.min(offsetY, (float) getHeight() / scale - 100f);
        offsetX = Math.max(offsetX, -rootTopic.size.getWidth() + 200f);
        offsetY = Math.max(offsetY, -rootTopic.size.getHeight() + 100f);

        // 同步编辑器位置
        if (editor != null) {
            if (selectedTopic == null) {
                commitEdit();
            } else {
                positionEditor(selectedTopic);
            }
        }
    }

    //==================== 外部关联方法组 ====================
    public final void reset() {
        scale = 0.65f;
        layoutIndex = DEFAULT_MODE;

        finishActionMode();

        mindMap = null;
        rootTopic = null;
        selectedTopic = null;

        touchX = 0;
        touchY = 0;

        offsetX = 0;
        offsetY = 0;

        visibleRect = null;
        readOnly = false;

        // AI状态
        aiStatusText = null;
        thinkingFrames.clear();
        hitAreas.clear();
        thinkingFrameIndex = 0;

        toolbarHeight = 0;

        // The editor is removed without commitEdit, so its text is not passed to renameTopic.
        if (editor != null) {
            hideKeyboard();
            removeView(editor);
            editor = null;
        }

        setFocusable(true);
        setFocusableInTouchMode(true);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        focusOnClose = false;
    }

    /**
     * Acts only when the given EditableText is the same object the current map wraps. It reloads
     * and relays out the map, re-clamps the pan for the new tree size, then posts a MapTask with
     * code 0 for the first node whose title matches.
     */
    public final void focusTopic(EditableText mindMap, String topic) {
        if (this.mindMap != null && this.mindMap.text == mindMap) {
            this.mindMap.loadFromText();
            refresh(false);
            // 同步偏移
            setOffset(offsetX, offsetY);
            if (!TextUtils.isEmpty(topic)) {
                for (TreeNode node : this.mindMap.allBlocks) {
                    if (node.title.equals(topic)) {
                        TaskRunner.execute("main",
                                new MapTask(this, node, 0));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts an ActionRunnable2 with code 12 only when the new text differs from the node's tag. A
     * null tag always posts, and nothing happens without a listener.
     */
    public final void renameTopic(TreeNode topic, String title) {
        if (topic.tag != null) {
            if (topic.tag.equals(title)) {
                return;
            }
        }
        if (listener != null && listener.get() != null) {
            TaskRunner.execute("main",
                    new ActionRunnable2(this, title, topic, 12));
        }
    }

    /**
     * With the editor open, the call only commits the edit, so pressing Enter finishes typing
     * instead of adding a node. The default name is the subtopic string when the selected node is
     * deeper than level 1, and the main-topic string otherwise.
     */
    public final void addSiblingTopic() {
        if (readOnly) {
            return;
        }
        if (editor != null) {
            commitEdit();
            return;
        }
        String name;
        if (selectedTopic != null && selectedTopic.orientation > 1) {
            name = this.getResources().getString(pro.renbevio.android.R.string.subtopic);
        } else {
            name = this.getResources().getString(pro.renbevio.android.R.string.main_topic);
        }

        if (listener != null && listener.get() != null) {
            if (selectedTopic != null) {
                String title = selectedTopic.title;
                int parentId = selectedTopic.start;
                int id = selectedTopic.end;
                boolean hasChild;

                // This special title makes the new node attach to the map itself: the map's name
                // and id are used for both ids, and hasChild is forced true.
                if ("DEFTITLE_unorderlist".equals(title)) {
                    title = getMapName();
                    parentId = getMapId();
                    id = parentId;
                    hasChild = true;
                } else {
                    // For other nodes, hasChild is true only when the title ends with "heading".
                    hasChild = title.endsWith("heading");
                }
                (listener.get()).onMapSaved(name,
                        title,
                        parentId,
                        id,
                        hasChild);
            } else {
                (listener.get()).onMapSaved(name,
                        getMapName(),
                        getMapId(),
                        getMapId(),
                        true);
            }
        }
    }

    /**
     * While editing, nothing is added. A selected node above level 0 gets a new child through
     * onNodeUpdated, and in every other case, including no selection, the call falls back to
     * addSiblingTopic.
     */
    public final void addChildTopic() {
        if (readOnly) {
            return;
        }
        if (editor != null) {
            return;
        }

        if (selectedTopic != null && selectedTopic.orientation != 0) {
            // 创建一个子主题
            String name = this.getResources().getString(pro.renbevio.android.R.string.subtopic);
            if (listener != null && listener.get() != null) {
                if (selectedTopic != null) {
                    (listener.get()).onNodeUpdated(selectedTopic.start,
                            name,
                            selectedTopic.title,
                            selectedTopic.end);
                } else {
                    (listener.get()).onNodeUpdated(getMapId(),
                            name,
                            getMapName(),
                            getMapId());
                }
            }
        } else {
            addSiblingTopic();
        }
    }

    /**
     * Shifts the pan so the node, or the open editor, keeps a margin from each viewport edge. The
     * bottom margin doubles when the toolbar is shorter than gap. Margins shrink when the item
     * almost fills the screen, so both sides can still be met.
     */
    public final void scrollToTopic(TreeNode topic) {
        float sw = edgeMargin;
        float dh = toolbarHeight < gap ?
                edgeMargin * 2F : edgeMargin;
        float threshold = edgeMargin;
        float width = edgeMargin;

        // 有编辑器时以编辑器的区域为准
        RectF tempRect;
        if (editor != null) {
            // If the editor leaves less free width than the margin, each side gets half of what is
            // left. For example, 1080 - 980 gives 50.
            if (wm_Application.getScreenWidth() - editor.getWidth() < Math.max(width, threshold)) {
                width = (wm_Application.getScreenWidth() - editor.getWidth()) / 2F;
                threshold = width;
            }
            if (get_visible_rect().height() * scale - editor.getHeight() < Math.max(sw, dh)) {
                sw = (get_visible_rect().height() * scale - editor.getHeight()) / 3F;
                dh = sw * 2F;
            }
            // The editor's position is in screen pixels. Dividing by scale puts it in the same
            // canvas space as node rectangles plus the offset.
            final float locX = (float) editor.getLeft() / scale;
            final float locY = (float) editor.getTop() / scale;
            tempRect = new RectF(locX,
                    locY,
                    locX + (float) editor.getWidth() / scale,
                    locY + (float) editor.getHeight() / scale);
        } else {
            tempRect = new RectF(topic.bounds.left + offsetX,
                    topic.bounds.top + offsetY,
                    topic.bounds.right + offsetX,
                    topic.bounds.bottom + offsetY);
            // Without an editor, a node wider than the screen minus the margins gets the same
            // halved margins.
            if (wm_Application.getScreenWidth() - tempRect.width() * scale < Math.max(width, threshold)) {
                width = (wm_Application.getScreenWidth() - tempRect.width() * scale) / 2F;
                threshold = width;
            }
        }

        float newOffsetX = offsetX;
        float newOffsetY = offsetY;
        // The bottom is fixed first and the rectangle moved with it, so the top check sees the new
        // position. When both edges cannot fit, the top check wins. For example, a bottom of 2900
        // against a limit of 2646 moves offsetY by -254.
        if (tempRect.bottom > get_visible_rect().bottom - dh) {
            float delta = get_visible_rect().bottom - dh - tempRect.bottom;
            newOffsetY = newOffsetY + delta;
            tempRect.top = tempRect.top + delta;
            tempRect.bottom = tempRect.bottom + delta;
        }
        if (tempRect.top < get_visible_rect().top + sw) {
            float delta = get_visible_rect().top + sw - tempRect.top;
            newOffsetY = newOffsetY + delta;
        }
        // The horizontal axis works the same way: right edge first, then the left edge takes
        // priority.
        if (tempRect.right > get_visible_rect().right - threshold) {
            float delta = get_visible_rect().right - threshold - tempRect.right;
            newOffsetX = newOffsetX + delta;
            tempRect.left = tempRect.left + delta;
            tempRect.right = tempRect.right + delta;
        }
        if (tempRect.left < get_visible_rect().left + width) {
            float delta = get_visible_rect().left + width - tempRect.left;
            newOffsetX = newOffsetX + delta;
        }

        // setOffset still clamps the result and repositions any open editor.
        setOffset(newOffsetX, newOffsetY);
    }

    /**
     * Opens an in-place editor over a marked node unless the map is read-only. Any existing editor
     * is committed first, so only one editor exists at a time.
     */
    public final void startEdit(TreeNode topic, boolean z) {
        if (readOnly || !topic.marked) {
            return;
        }
        finishActionMode();
        commitEdit();

        editor = new SpanEditText(this.getContext());

        editor.setCursorVisible(true);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);

        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setLongClickable(true);
        editor.setHorizontallyScrolling(false);
        editor.setHorizontalScrollBarEnabled(false);
        editor.setVerticalScrollBarEnabled(false);
        editor.setGravity(Gravity.TOP);

        // 启用文本选中（拖选核心）
        editor.setTextIsSelectable(true);

        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        editor.setClickable(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setPadding(padding, padding, padding, padding);

        // 去掉Markdown语法前缀，只保留内容用于编辑
        String text = topic.tag;
        // Markdown prefixes are stripped so only the content is edited. Headings, quotes, the
        // backtick and percent markers each remove their marker characters and then one space.
        if (MarkdownUtils.headingLevel(text) > 0) {
            text = DisplayUtils.removeLeading(DisplayUtils.removeLeading(text, '#', 6), ' ', 1);
        } else if (text.startsWith("> ")) {
            text = DisplayUtils.removeLeading(DisplayUtils.removeLeading(text, '>', 1), ' ', 1);
        } else if (text.startsWith("`` ")) {
            text = DisplayUtils.removeLeading(DisplayUtils.removeLeading(text, '`', 2), ' ', 1);
        } else if (!text.startsWith("%% ")) {
            // 跳过行首缩进
            int length = text.length();
            int start = 0;
            while (start < length && "\t ".contains(text.substring(start, start + 1))) {
                start++;
            }
            String rest = start >= length ? "" : text.substring(start);
            if (rest.startsWith("- ") || rest.startsWith("+ ") || rest.startsWith("* ") || rest.startsWith("\u2022 ")) {
                text = rest.substring(2);
                int dotIndex = rest.indexOf(". ");
                if (dotIndex > 0 && MarkdownUtils.isCanonicalInteger(rest.substring(0, dotIndex))) {
                    text = rest.substring(dotIndex + 2);
                }
            }
        } else {
            text = DisplayUtils.removeLeading(DisplayUtils.removeLeading(text, '%', 2), ' ', 1);
        }
        editor.set_text(text);

        // 由调用方决定是否默认全选
        if (z) {
            editor.selectAll();
        }
        // 编辑完成回调
        editor.set_on_done(new MapTask(this, topic, 1));

        // 根据节点位置设置编辑器布局
        positionEditor(topic);

        // The editor is added only after positionEditor has set its layout parameters.
        addView(editor);

        // 获取焦点并拉起键盘
        editor.requestFocus();
        ((InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(editor,
                        0);
        // A MapTask with code 2 runs 250 ms after the keyboard is requested.
        MainHandler.postDelayed(new MapTask(this, topic, 2), 250);
    }

    /**
     * Saves and closes the editor. The text is trimmed of any Unicode whitespace, code point by
     * code point, and line breaks are removed. For example, " Hello\nWorld \n" becomes
     * "HelloWorld". The editor is removed even when no node is selected, in which case the text is
     * discarded.
     */
    public final void commitEdit() {
        if (editor != null) {
            if (selectedTopic != null) {
                // 获取编辑器中的文本
                String newText = editor.getText().toString();
                final int lines = newText.length();

                int start = 0;
                int end = lines;

                // 去除首部的空白字符（支持所有Unicode空白字符）
                while (start < end) {
                    int codePoint = newText.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }

                // 去除尾部的空白字符（支持所有Unicode空白字符）
                while (end > start) {
                    int codePoint = newText.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }

                // 截取处理后的文本
                String trimmedText = newText.substring(start, end);

                // Newlines are removed after trimming, so a line break in the middle joins the two
                // parts without a space.
                trimmedText = trimmedText.replace("\n", "");
                // 重命名节点
                renameTopic(selectedTopic, trimmedText);
            }
            // 移除编辑器视图
            hideKeyboard();
            removeView(editor);
            editor = null;
            // Focus returns to the map only when focusOnClose is false, which reset sets and
            // release clears.
            if (!focusOnClose){
                requestFocus();
            }
        }
    }

    //==================== 内部交互方法组 ====================
    public final String getMapName() {
        // This returns null without a map. addSiblingTopic and addChildTopic pass it as the parent
        // title.
        return mindMap != null ? mindMap.anchorKey : null;
    }

    public final int getMapId() {
        // This returns -1 without a map. It is passed as both the parent id and the node id when
        // adding at the top level.
        return mindMap != null ? mindMap.cursor : -1;
    }

    //==================== 控制方法组 ====================
    public void set_mindmap(MessageLayout mindmap){
        // Setting a map relays it out and re-centers on the root.
        mindMap = mindmap;
        this.refresh(true);
    }

    /**
     * Sizes and places the editor over the node, matching the on-screen font at the current zoom.
     * It expects editor to be non-null; setOffset and startEdit call it only in that case.
     */
    public final void positionEditor(TreeNode topic) {
        // 按层级和缩放确定字号
        int fontSize;
        // The font size is the node's drawing size times scale, with a floor of 18. At scale 0.65,
        // level 0 gives round(23.4) = 23 and level 2 gives round(11.7) = 12, raised to 18.
        if (topic.orientation == 0) {
            fontSize = Math.round(scale * 36f);
        } else if (topic.orientation == 1) {
            fontSize = Math.round(scale * 27f);
        } else {
            fontSize = Math.round(scale * 18f);
        }
        // 字号不小于 18
        fontSize = Math.max(18, fontSize);
        editor.textSizeSp = fontSize;
        editor.lineSpacingMultiplier = 1.2f;
        editor.applyStyle();

        // The tag is parsed as Markdown at that font size. The spans are copied into a new
        // AttributedString and re-sorted before being measured.
        AttributedString attributed =
                MarkdownParser2.getInstance().parseLines(topic.tag, -1, 0,
                null, "tag",
                fontSize,
                true,
                false);

        // 复制一份文本与样式
        AttributedString copy = new AttributedString(attributed.text.toString());
        for (TextSpan span : attributed.spans) {
            TextSpan spanCopy = new TextSpan(span);
            copy.spans.add(spanCopy);
        }
        copy.sortSpans(false);

        // 计算宽度（基于内容但不超过屏幕宽度）
        float minWidth = Math.min(wm_Application.getScreenWidth(),
                Math.max(topic.bounds.width() * scale + gap,
                        DisplayUtils.measureTextWidth("\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211gH",
                                ReadingSettings.getInstance().regularTypeface,
                                fontSize)
                        + gap));
        // The minimum height is two sample lines plus two gaps.
        float minHeight = DisplayUtils.measureTextHeight("\u6211gH",
                ReadingSettings.getInstance().regularTypeface,
                fontSize) * 2 + gap + gap; // 最小高度为2行+间距

        float textHeight = DisplayUtils.dpToPx(
                DisplayUtils.createLayout(copy.getSpannable(true), Math.round(minWidth), 1.2f).getHeight(),
                true);

        // The measured height is capped at a third of the screen, then raised to the minimum, so
        // the minimum wins if the two conflict.
        textHeight = Math.min(textHeight,
                wm_Application.getScreenHeight() / 3F);

        textHeight = Math.max(textHeight, minHeight);

        // 设置布局参数
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(minWidth),
                Math.round(textHeight)
        );

        // The editor's top-left sits at the node's screen position minus padding, which matches
        // the editor's own padding so its text starts where the node's box does.
        int top = Math.round((topic.bounds.top + offsetY) * scale);
        lp.topMargin = top - padding;
        int left = Math.round((topic.bounds.left + offsetX) * scale);
        lp.leftMargin = left - padding;

        editor.setLayoutParams(lp);
    }

    /**
     * Moves the selection to the nearest node in the given direction (1 up, 2 right, 3 down, 4
     * left). With no selection it selects the root. Placeholders, link nodes and the current node
     * are never candidates.
     */
    public final void moveSelection(int direction) {
        if (mindMap == null || rootTopic == null) {
            return;
        }
        if (selectedTopic == null) {
            selectTopic(rootTopic);
            return;
        }

        TreeNode newSel = null;
        // 1: 上, 2: 右, 3: 下, 4: 左
        if (direction == 1) {
            // The starting best distance is the root's size diagonal, so a node farther than that
            // is not chosen, and the selection stays put.
            double minDist = Math.sqrt(Math.pow(rootTopic.size.getWidth() * 1.1f, 2) +
                    Math.pow(rootTopic.size.getHeight(), 2));

            // Up and down accept nodes whose horizontal span reaches within max(300 dp, node
            // width) of the current node's left edge.
            double threshold = Math.max(DisplayUtils.dpToPx(300f, true),
                    selectedTopic.bounds.width());

            for (TreeNode node : mindMap.allBlocks) {
                // 位于当前节点上方，且在 X 轴上与当前节点重叠或相近
                if (node != selectedTopic && !node.laidOut &&
                        !mindMap.linkIds.contains(node.title) &&
                        node.bounds.bottom <= selectedTopic.bounds.top &&
                        ((node.bounds.right >= selectedTopic.bounds.left - threshold && node.bounds.left <= selectedTopic.bounds.left) ||
                        (node.bounds.left >= selectedTopic.bounds.left && node.bounds.left <= selectedTopic.bounds.right + threshold))) {
                    // 距离计算时 X 方向加权
                    double dist = Math.sqrt(Math.pow(Math.abs(node.bounds.left - selectedTopic.bounds.left) * 1.1, 2) +
                            Math.pow(Math.abs(node.bounds.bottom - (selectedTopic.bounds.top + selectedTopic.bounds.height() / 2)), 2));
                    if (dist < minDist) {
                        minDist = dist;
                        newSel = node;
                    }
                }
            }
        } else if (direction == 2) {
            double minDist = Math.sqrt(Math.pow(rootTopic.size.getWidth(), 2) +
                    Math.pow(rootTopic.size.getHeight() * 1.1, 2));

            // Left and right accept nodes whose vertical span reaches within max(100 dp, node
            // height) of the current top.
            double threshold = Math.max(DisplayUtils.dpToPx(100f, true),
                    selectedTopic.bounds.height());

            for (TreeNode node : mindMap.allBlocks) {
                // 位于当前节点右方，且在 Y 轴上与当前节点重叠或相近
                if (node != selectedTopic && !node.laidOut &&
                        !mindMap.linkIds.contains(node.title) &&
                        node.bounds.left >= selectedTopic.bounds.right &&
                        ((node.bounds.bottom >= selectedTopic.bounds.top - threshold && node.bounds.top <= selectedTopic.bounds.top) ||
                        (node.bounds.top >= selectedTopic.bounds.top && node.bounds.top <= selectedTopic.bounds.bottom + threshold))) {
                    // 距离计算时 Y 方向加权
                    double dist = Math.sqrt(Math.pow(Math.abs(node.bounds.left - (selectedTopic.bounds.left + selectedTopic.bounds.width() / 2)), 2) +
                            Math.pow(Math.abs(node.bounds.top - selectedTopic.bounds.top) * 1.1, 2));
                    if (dist < minDist) {
                        minDist = dist;
                        newSel = node;
                    }
                }
            }
        } else if (direction == 3) {
            double minDist = Math.sqrt(Math.pow(rootTopic.size.getWidth() * 1.1f, 2) +
                    Math.pow(rootTopic.size.getHeight(), 2));

            double threshold = Math.max(DisplayUtils.dpToPx(300f, true),
                    selectedTopic.bounds.width());

            for (TreeNode node : mindMap.allBlocks) {
                // 位于当前节点下方，且在 X 轴上与当前节点重叠或相近
                if (node != selectedTopic && !node.laidOut &&
                        !mindMap.linkIds.contains(node.title) &&
                        node.bounds.top >= selectedTopic.bounds.bottom &&
                        ((node.bounds.right >= selectedTopic.bounds.left - threshold && node.bounds.left <= selectedTopic.bounds.left) ||
                        (node.bounds.left >= selectedTopic.bounds.left && node.bounds.left <= selectedTopic.bounds.right + threshold))) {
                    // Down uses the same formula as up, measured from the candidate's bottom edge
                    // to the current node's vertical middle.
                    double dist = Math.sqrt(Math.pow(Math.abs(node.bounds.left - selectedTopic.bounds.left) * 1.1, 2) +
                            Math.pow(Math.abs(node.bounds.bottom - (selectedTopic.bounds.top + selectedTopic.bounds.height() / 2)), 2));
                    if (dist < minDist) {
                        minDist = dist;
                        newSel = node;
                    }
                }
            }
        } else if (direction == 4) {
            double minDist = Math.sqrt(Math.pow(rootTopic.size.getWidth(), 2) +
                    Math.pow(rootTopic.size.getHeight() * 1.1, 2));

            double threshold = Math.max(DisplayUtils.dpToPx(100f, true),
                    selectedTopic.bounds.height());

            for (TreeNode node : mindMap.allBlocks) {
                // 位于当前节点左方，且在 Y 轴上与当前节点重叠或相近
                if (node != selectedTopic && !node.laidOut &&
                        !mindMap.linkIds.contains(node.title) &&
                        node.bounds.right <= selectedTopic.bounds.left &&
                        ((node.bounds.bottom >= selectedTopic.bounds.top - threshold && node.bounds.top <= selectedTopic.bounds.top) ||
                        (node.bounds.top >= selectedTopic.bounds.top && node.bounds.top <= selectedTopic.bounds.bottom + threshold))) {
                    double dist = Math.sqrt(Math.pow(Math.abs(node.bounds.left - (selectedTopic.bounds.left + selectedTopic.bounds.width() / 2)), 2) +
                            Math.pow(Math.abs(node.bounds.top - selectedTopic.bounds.top) * 1.1, 2));
                    if (dist < minDist) {
                        minDist = dist;
                        newSel = node;
                    }
                }
            }
        }

        // When no candidate qualifies, the selection stays where it was.
        if (newSel != null) {
            selectTopic(newSel);
        }
    }

    /**
     * Changes the zoom without touching the pan. It commits any edit, closes the menu, drops the
     * cached viewport so it is rebuilt at the new scale, and stops any fling that would otherwise
     * keep writing offsets.
     */
    public final void setZoom(float scale) {
        this.scale = scale;

        commitEdit();
        finishActionMode();
        visibleRect = null;

        // 停止当前滚动，避免状态冲突
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        invalidate();
    }

    /**
     * Relays out the map. The new layout is searched for the first node with the old selection's
     * title, and the selection is cleared if none matches. The selection is assigned directly, so
     * the listener is not notified and no scroll happens. Paints are cleared, and re-centering
     * happens only when re is true.
     */
    public final void refresh(boolean re) {
        commitEdit();
        // 结束操作模式
        finishActionMode();

        // 备份当前选中节点 ID（避免重排后引用失效）
        String selectedId = null;
        if (mindMap != null) {
            if (selectedTopic != null) {
                selectedId = selectedTopic.title;
            }

            // 执行布局
            selectedTopic = null;
            // Each call lays the map out again, with the mode mapped through LayoutBase.nextLevel.
            this.rootTopic = this.mindMap.layoutRoot(LayoutBase.nextLevel(layoutIndex));

            // 恢复选中状态
            if (!TextUtils.isEmpty(selectedId)) {
                for (TreeNode node : mindMap.allBlocks) {
                    if (selectedId.equals(node.title)) {
                        selectedTopic = node;
                        break;
                    }
                }
            }
        }
        // 清理缓存
        clearPaints();

        // 居中视图
        if (re && rootTopic != null) {
            centerOnRoot(false);
        }

        invalidate();
    }

    /**
     * Nulls every lazily built paint, the animation frames and the expand icon, so the next draw
     * rebuilds them. That includes connectorPaint, which drawConnections recreates before
     * drawTopics needs it.
     */
    public final void clearPaints() {
        fillPaint = null;
        normalFillPaint = null;
        secondaryFillPaint = null;
        tertiaryFillPaint = null;
        strokePaint = null;
        selectedFillPaint = null;
        dashedPaint = null;
        handlePaint = null;
        expandStrokePaint = null;
        expandFillPaint = null;
        largeTextPaint = null;
        smallTextPaint = null;
        bodyTextPaint = null;
        statusTextPaint = null;
        connectorPaint = null;

        selectionPaint = null;

        thinkingFrames.clear();

        expandIcon = null;
    }

    /**
     * Places the root according to layoutIndex and resets the zoom to 0.65. Before the first
     * layout the height is 0, so it retries through a runnable posted 6 ms later.
     */
    public final void centerOnRoot(boolean isInitialLayout) {
        if (getHeight() == 0) {
            // 视图尚未完成布局，稍后重试
            MainHandler.postDelayed(new com.google.android.material.internal.FlagActionRunnable(this, isInitialLayout, 7), 6);
        } else {
            float newOffsetX = edgeMargin;
            float newOffsetY;

            // 按布局方向计算初始偏移
            if (layoutIndex == 0) {
                // The formulas use 0.65 because setZoom(0.65) follows. For example, a 2000 px view
                // and a 130-unit root at top 0 give (3076.9 - 200) × 0.45 ≈ 1294.6.
                newOffsetY = -rootTopic.bounds.top + (getHeight() / 0.65f - rootTopic.bounds.height() / 0.65f) * 0.45f;
            } else if (layoutIndex == 1) {
                newOffsetX = -rootTopic.bounds.left + (getWidth() / 0.65f - rootTopic.bounds.width() / 0.65f) * 0.5f;
                newOffsetY = -rootTopic.bounds.top + (getHeight() / 0.65f - rootTopic.bounds.height() / 0.65f) * 0.45f;
            } else if (layoutIndex == 2){
                newOffsetY = -rootTopic.bounds.top + (getHeight() / 0.65f - rootTopic.bounds.height() / 0.65f) * 0.45f;
            } else if (layoutIndex == 3 || layoutIndex == 4){
                // Modes 3 and 4 center the root horizontally and place it edgeMargin from the top.
                // Unknown modes keep edgeMargin on both axes.
                newOffsetY = edgeMargin;
                newOffsetX = -rootTopic.bounds.left;
                newOffsetX += (getWidth() / 0.65f - rootTopic.bounds.width() / 0.65f) * 0.5f;
            } else {
                newOffsetY = edgeMargin;
            }

            // The offsets are assigned without setOffset, so they are not clamped here.
            offsetX = newOffsetX;
            offsetY = newOffsetY;
            // 恢复默认缩放
            this.setZoom(0.65f);
        }
    }

    /**
     * Sets the selection, even to null, and notifies the listener. A non-null node is scrolled
     * into view. The menu is closed first because it belonged to the old node.
     */
    public final void selectTopic(TreeNode topic) {
        finishActionMode();

        selectedTopic = topic;

        // 回调通知
        if (listener != null && listener.get() != null) {
            (listener.get()).onNodeSelected(selectedTopic);
        }

        // 自动滚动到选中主题
        if (topic != null) {
            scrollToTopic(topic);
        }

        this.invalidate();
    }

    /**
     * This is safe to call repeatedly: it only acts while a mode is open, then clears the
     * reference.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Returns null when there is no map, no layout, or when either layout dimension exceeds 30000.
     */
    public final Bitmap exportBitmap(){
        if (mindMap == null) {
            return null;
        }
        // 使用复制的导图布局，避免修改原导图
        MessageLayout tempMap = new MessageLayout(mindMap);
        int level = LayoutBase.nextLevel(layoutIndex);
        TreeNode layoutedRoot = tempMap.layoutRoot(level);
        if (layoutedRoot == null) return null;

        // 尺寸超过 30000 时不导出
        if (layoutedRoot.size.getHeight() > 30000f
                || layoutedRoot.size.getWidth() > 30000f){
            return null;
        }

        String text;
        // Subscribers get their custom footer, which may be empty. Others get the trial footer
        // string.
        if (AccountManager.getInstance().isSubscribed()){
            text = ReadingSettings.getInstance().customFooter;
        }else {
            text = wm_Application.getResourceString(pro.renbevio.android.R.string.renbevio_footer_trial);
        }

        // 创建导出位图 (增加边距，有页脚时底部多留空间)
        int margin = 100;
        int contentW = Math.round(layoutedRoot.size.getWidth());
        int contentH = Math.round(layoutedRoot.size.getHeight());

        if (!TextUtils.isEmpty(text)){
            contentH = contentH + 250;
        } else {
            contentH = contentH + 200;
        }

        Bitmap bitmap = Bitmap.createBitmap(
                contentW + margin * 2,
                contentH,
                Bitmap.Config.RGB_565);

        // 创建画布
        Canvas canvas = new Canvas(bitmap);

        Paint exportFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exportFillPaint.setStyle(Paint.Style.FILL);
        exportFillPaint.setColor(Color.WHITE); // 白色背景

        final String theme = "light";

        Paint exportNormalFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exportNormalFillPaint.setStyle(Paint.Style.FILL);
        exportNormalFillPaint.setColor(palette(theme).getProgressColor());

        Paint exportSecondaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exportSecondaryFillPaint.setStyle(Paint.Style.FILL);
        exportSecondaryFillPaint.setColor(palette(theme).slateColor());

        Paint exportTertiaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exportTertiaryFillPaint.setStyle(Paint.Style.FILL);
        exportTertiaryFillPaint.setColor(0);

        Paint exportStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exportStrokePaint.setStyle(Paint.Style.STROKE);
        exportStrokePaint.setColor(ThemeManager.getInstance().getThemeColor(theme));
        exportStrokePaint.setStrokeWidth(2f);

        // The text paints use fixed pixel sizes of 72, 54 and 36 for levels 0, 1 and the rest.
        // This is twice the on-screen dp values, without density conversion.
        TextPaint exportLargeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        exportLargeTextPaint.setColor(palette(theme).getButtonTextColor());
        exportLargeTextPaint.setTextSize(Math.round(72f));
        exportLargeTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);

        TextPaint exportSmallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        exportSmallTextPaint.setColor(palette(theme).checkmarkColor());
        exportSmallTextPaint.setTextSize(Math.round(54f));
        exportSmallTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);

        TextPaint exportStatusTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        exportStatusTextPaint.setColor(palette(theme).getButtonTextColor());
        exportStatusTextPaint.setTextSize(Math.round(36f));
        exportStatusTextPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);

        // 白色背景
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), exportFillPaint);
        // 连接线
        Path strokePath = new Path();
        // All branch paths, including collapsed ones, are joined and moved by the same 100 px
        // margin that drawTopicTree adds.
        addBranchPaths(layoutedRoot, strokePath);
        strokePath.offset(margin, margin);
        canvas.drawPath(strokePath, exportStrokePaint);

        // 绘制主题矩形
        drawTopicTree(layoutedRoot, canvas, exportNormalFillPaint, exportSecondaryFillPaint,
                exportTertiaryFillPaint, exportStrokePaint, exportLargeTextPaint,
                exportSmallTextPaint, exportStatusTextPaint);

        // 底部居中绘制页脚图标和文字
        if (!TextUtils.isEmpty(text)) {
            final AssetManager mgr = getContext().getAssets();
            Bitmap powerbyBitmap = null;
            // If the asset is missing or fails to decode, powerbyBitmap stays null and the footer
            // is text only, still centered.
            try {
                try (InputStream in = mgr.open("powerby.png")) {
                    powerbyBitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // 忽略加载错误
            }

            int imgW = 0;
            if (powerbyBitmap != null) {
                imgW = Math.round(66f);
            }
            int footerTextSize = Math.round(36f);

            // The footer text is measured at the same 36 px size used to draw it.
            int textW = DisplayUtils.measureSingleLine(
                    text, null, footerTextSize, Integer.MAX_VALUE).getWidth();
            int footerGap = Math.round(20f);

            // 计算总内容宽度，实现居中
            int totalContentW = textW + imgW + footerGap;
            int canvasW = canvas.getWidth();
            // The text and icon are centered as one row. For example, 300 px of text with a 66 px
            // icon and a 20 px gap on a 1700 px canvas starts at 657.
            int startX = (canvasW - totalContentW) / 2;

            // 距离底部 60
            int footerDrawY = canvas.getHeight() - imgW - Math.round(60f);

            if (powerbyBitmap != null) {
                Rect srcRect = new Rect(0, 0, powerbyBitmap.getWidth(), powerbyBitmap.getHeight());
                Rect dstRect = new Rect(startX, footerDrawY, startX + imgW, footerDrawY + imgW);
                canvas.drawBitmap(powerbyBitmap, srcRect, dstRect, null);
                startX += footerGap + imgW;
            }

            TextPaint footerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            footerPaint.setTextSize(36f);
            footerPaint.setColor(Color.rgb(135, 135, 135));

            // 与图标垂直居中
            Paint.FontMetrics fm = footerPaint.getFontMetrics();
            // The text baseline is placed so the font height is centered within the icon height.
            float textDrawY = Math.round((imgW - (fm.bottom - fm.top)) / 2f) + footerDrawY - fm.top;

            canvas.drawText(text, startX, textDrawY, footerPaint);
        }
        return bitmap;
    }

    /**
     * Hides the soft keyboard for the editor's window and clears the editor's focus. It does
     * nothing when no editor is open.
     */
    public final void hideKeyboard() {
        if (editor != null) {
            editor.clearFocus();
            InputMethodManager imm = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
    }

    /**
     * The scale detector sees every event first. A drag changes the offset only while no pinch is
     * in progress, and release starts a fling from the current offset.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // 将事件传递给缩放检测器
        scaleDetector.onTouchEvent(event);

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 停止当前滚动
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                touchX = event.getX();
                touchY = event.getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    setOffset(offsetX + event.getX() - touchX,
                            offsetY + event.getY() - touchY);
                    touchX = event.getX();
                    touchY = event.getY();
                    invalidate();
                    // Dragging closes the action menu because its anchor node moves.
                    finishActionMode();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 计算初速度
                velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);
                int xVelocity = (int) velocityTracker.getXVelocity();
                int yVelocity = (int) velocityTracker.getYVelocity();

                // 启动惯性滚动
                scroller.fling(
                        (int) offsetX, (int) offsetY,
                        xVelocity, yVelocity,
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MAX_VALUE);

                invalidate();

                // 回收速度跟踪器
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * A size change goes through setZoom to drop the cached viewport, which also commits any open
     * edit and closes the menu.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(scale);// 以当前缩放重新计算可见区
    }

    /**
     * Tab adds a child, Enter adds a sibling, Space is consumed, and the arrows move the
     * selection. Ctrl+Shift+Z is checked before Ctrl+Z so the plain Ctrl+Z branch does not catch
     * the shifted combination.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            addChildTopic();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            addSiblingTopic();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            moveSelection(1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            moveSelection(3);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            moveSelection(4);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            moveSelection(2);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_Z && keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
            if (listener != null && listener.get() != null) {
                (listener.get()).onMapLoaded();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_Z && keyEvent.isCtrlPressed()) {
            if (listener != null && listener.get() != null) {
                (listener.get()).onMapClosed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
