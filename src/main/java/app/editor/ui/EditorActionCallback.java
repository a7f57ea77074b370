/*
 * Drives the editor's floating selection toolbar. When a chip span (an image, a link label or a
 * table) is selected, it places the toolbar over that span and builds a menu for that span type.
 * The numeric item ids set in onCreateActionMode are matched again in onActionItemClicked, so the
 * ids must stay in sync between the two methods. Without a selected span it keeps the platform
 * menu, removes a few items, and sends the standard clipboard, select-all, undo and text-assist
 * ids to editor methods. The selected span is read from the editor on every call and is fetched
 * again before acting on it.
 */
package app.editor.ui;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.renbevio.android.editor.wm_Editor;

import app.span.ChipSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan;
import app.span.TableDrawable;
import markdown.ImageRef;
import markdown.ImageBlock;
import markdown.LinkBlock;
import app.sync.ReadingSettings;

import pro.renbevio.android.R;

public final class EditorActionCallback extends ActionMode.Callback2
{
    /**
     * When false, spans get no copy or cut items, and onGetContentRect falls back to the default
     * rectangle even if a span is selected.
     */
    public final boolean allowClipboard;
    public final wm_Editor editor;
    
    /**
     * allow_clipboard_items sets the clipboard behaviour for the life of this callback, since both
     * fields are final.
     */
    public EditorActionCallback (wm_Editor editor, boolean allow_clipboard_items)
    {
        super();
        this.editor = editor;
        this.allowClipboard = allow_clipboard_items;
    }
    
    // Places the floating toolbar around the line that holds the selected span
    @Override
    public final void onGetContentRect (ActionMode mode, View view, Rect outRect) 
    {
        // Spacing taken from the editor and used as padding: twice above the span and once below
        // it.
        int margin = editor.buttonSpacing;
        if (allowClipboard)
        {
            final ChipSpan span = editor.getSelectedSpan();
            if (span != null)
            {
                int top;
                int bottom;
                int start;
                int end;
                // All three span branches compute the same box from their model's display size.
                // For example, paddingTop 10, line bottom 200, height 120 and margin 8 give top
                // 10+200-120-16 = 74 and bottom 10+200+8 = 218.
                if (span instanceof ImageAttachmentSpan)
                {
                    final ImageAttachmentSpan image_span = (ImageAttachmentSpan)span;
                    final ImageBlock text_model = image_span.model;
                    final int span_start = editor.content.getSpanStart(image_span);
                    // The line comes from the selection start, not from span_start, so the box
                    // assumes the span sits on the selection's line.
                    final int line_number = editor.getLayout().getLineForOffset(editor.get_selection_start());
                    top = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number)
                    - text_model.displaySize.getHeight() - (margin * 2);
                    bottom = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number) + margin;
                    // The horizontal position is the x offset of the span's first character plus
                    // the start padding, and end adds the model's width. For example, padding 16,
                    // x 40.4 and width 300 give 56 to 356.
                    start = editor.getPaddingStart() + Math.round(editor.getLayout().getPrimaryHorizontal(span_start));
                    end = text_model.displaySize.getWidth() + start;
                }
                else if (span instanceof LabelSpan)
                {
                    final LabelSpan link_span = (LabelSpan)span;
                    final ImageRef text_model = link_span.model;
                    final int span_start = editor.content.getSpanStart(link_span);
                    final int line_number = editor.getLayout().getLineForOffset(editor.get_selection_start());
                    top = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number)
                    - text_model.displaySize.getHeight() - (margin * 2);
                    bottom = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number) + margin;
                    start = editor.getPaddingStart() + Math.round(editor.getLayout().getPrimaryHorizontal(span_start));
                    end = text_model.displaySize.getWidth() + start;
                }
                else if (span instanceof TableDrawable)
                {
                    final TableDrawable table_span = (TableDrawable)span;
                    final ImageRef text_model = table_span.table;
                    final int span_start = editor.content.getSpanStart(table_span);
                    final int line_number = editor.getLayout().getLineForOffset(editor.get_selection_start());
                    top = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number)
                    - text_model.displaySize.getHeight() - (margin * 2);
                    bottom = editor.getPaddingTop() + editor.getLayout().getLineBottom(line_number) + margin;
                    start = editor.getPaddingStart() + Math.round(editor.getLayout().getPrimaryHorizontal(span_start));
                    end = text_model.displaySize.getWidth() + start;
                }
                else
                {
                    // Any other ChipSpan type gets a rectangle of -1 on every side instead of the
                    // default one, because outRect is still set below.
                    top = -1;
                    end = -1;
                    start = -1;
                    bottom = -1;
                }
                outRect.set(start, top, end, bottom);
            }
            else super.onGetContentRect(mode, view, outRect);
        }
        else super.onGetContentRect(mode, view, outRect);
    }
    
    // Text assist is only removed when a span is selected or the selection holds embedded markup
    @Override
    public final boolean onPrepareActionMode (ActionMode mode, Menu menu)
    {
        // Without a selected span, text assist stays unless the selection is a valid non-empty
        // range whose text holds an image, link or table marker.
        if (editor.getSelectedSpan() == null)
        {
            // Guards the subSequence call below: a negative start, an empty or reversed range, or
            // an end past the content returns early. For example, start 5 and end 5 keep the item.
            if (editor.get_selection_start() < 0 || 
                editor.get_selection_end() <= editor.get_selection_start() || 
                editor.get_selection_end() > editor.content.length())
                return false;
            final String selected_text = 
            editor.content.subSequence(editor.get_selection_start(), editor.get_selection_end()).toString();
            if (!selected_text.contains("![img:") && 
                !selected_text.contains("![lnk:") && 
                !selected_text.contains("![tbl:"))
                return false;
        }
        // Reached when a span is selected or one of the markers was found.
        menu.removeItem(android.R.id.textAssist);
        return false;
    }
    
    /**
     * Nothing to clean up here; editor.actionMode is cleared only when onActionItemClicked
     * finishes the mode.
     */
    @Override
    public final void onDestroyActionMode (ActionMode mode)
    {}
    
    @Override
    public final boolean onCreateActionMode (final ActionMode mode, final Menu menu)
    {
        // Span menus are built only for a selected span in an editable editor. Read-only mode, or
        // no span, leaves the platform menu apart from the removals at the end.
        final ChipSpan span = editor.getSelectedSpan();
        if (span != null && !editor.readOnly)
        {
            if (span instanceof ImageAttachmentSpan)
            {
                final ImageAttachmentSpan image_span = (ImageAttachmentSpan)span;
                final ImageBlock text_model = image_span.model;
                // A loadState of -1 empties the menu, yet the mode is still created because the
                // method returns true.
                if (text_model.loadState == -1)
                    menu.clear();
                else
                {
                    // The current size name comes from sizeName, else the caption, else the
                    // app-wide default from ReadingSettings. It decides which resize item is left
                    // out.
                    String content_type = text_model.sizeName;
                    if (TextUtils.isEmpty(content_type))
                    {
                        content_type = text_model.caption;
                        if (TextUtils.isEmpty(content_type))
                            content_type = ReadingSettings.getInstance().getImageSize();
                    }
                    // item_number is the order value, so items appear in the sequence they are
                    // added. For size medium, with clipboard allowed and loadState not 1, the
                    // order 0 to 6 is open, copy, cut, small, medium+, large, save.
                    int item_number = 0;
                    menu.add(Menu.NONE, 6, item_number++, 
                    editor.getResources().getString(R.string.image_open));
                    if (allowClipboard)
                    {
                        // Copy and cut reuse the platform ids, which the span branches in
                        // onActionItemClicked do not consume, so they go to the generic clipboard
                        // code there.
                        menu.add(Menu.NONE, android.R.id.copy, item_number++,
                        editor.getResources().getString(R.string.editor_copy));
                        menu.add(Menu.NONE, android.R.id.cut, item_number++,
                        editor.getResources().getString(R.string.editor_cut));
                    }
                    // Each size item is skipped only on an exact, case-sensitive match, so an
                    // unknown size name shows all four.
                    if (!"small".equals(content_type))
                    {
                        menu.add(Menu.NONE, 1, item_number++, 
                        editor.getResources().getString(R.string.image_as_small));
                    }
                    if (!"medium".equals(content_type))
                    {
                        menu.add(Menu.NONE, 2, item_number++, 
                        editor.getResources().getString(R.string.image_as_medium));
                    }
                    if (!"medium+".equals(content_type))
                    {
                        menu.add(Menu.NONE, 3, item_number++,
                        editor.getResources().getString(R.string.image_as_medium_plus));
                    }
                    if (!"large".equals(content_type))
                    {
                        menu.add(Menu.NONE, 4, item_number++,
                        editor.getResources().getString(R.string.image_as_large));
                    }
                    // Save is offered for every loadState except 1.
                    if (text_model.loadState != 1)
                    {
                        menu.add(Menu.NONE, 5, item_number++,
                        editor.getResources().getString(R.string.image_save));
                    }
                }
            } 
            else if (span instanceof LabelSpan)
            {
                final LabelSpan text_span = (LabelSpan)span;
                final LinkBlock text_model = text_span.model;
                final String hyperlink_root = text_model.title;
                // Upper-casing lets the prefix checks match any case. A null title becomes empty
                // and gets no open item.
                final String hyperlink = ((hyperlink_root == null) ? "" : hyperlink_root).toUpperCase();
                int item_number = 0;
                // Web links, mail links and plain e-mail addresses can be opened
                if ((hyperlink.startsWith("HTTP://") ||
                     hyperlink.startsWith("HTTPS://") || 
                     hyperlink.regionMatches(true, 0, "MAILTO:", 0, 7)) || 
                    (hyperlink.contains("@") && 
                     !hyperlink.startsWith("@") && !hyperlink.endsWith("@") && 
                     !hyperlink.contains(" ")))
                {
                    menu.add(Menu.NONE, 11, item_number++, 
                    editor.getResources().getString(R.string.editor_open_link));
                }
                // Ids 11, 12 and 13 are the link items handled in onActionItemClicked; 11 is added
                // only for titles that can be opened.
                menu.add(Menu.NONE, 12, item_number++, 
                editor.getResources().getString(R.string.edit_group));
                if (allowClipboard)
                {
                    menu.add(Menu.NONE, android.R.id.copy, item_number++, 
                    editor.getResources().getString(R.string.editor_copy));
                    menu.add(Menu.NONE, android.R.id.cut, item_number++, 
                    editor.getResources().getString(R.string.editor_cut));
                }
                menu.add(Menu.NONE, 13, item_number++, 
                editor.getResources().getString(R.string.del_mindmap));
            }
            else if (span instanceof TableDrawable)
            {
                final TableDrawable table_span = (TableDrawable)span;
                int item_number = 0;
                // Tables use ids 21 and 22, and their copy and cut items carry table labels but
                // the platform ids.
                menu.add(
                Menu.NONE, 21, item_number++,
                editor.getResources().getString(R.string.edit_table));
                if (allowClipboard)
                {
                    menu.add(Menu.NONE, android.R.id.copy, item_number++, 
                    editor.getResources().getString(R.string.copy_table));
                    menu.add(Menu.NONE, android.R.id.cut, item_number++, 
                    editor.getResources().getString(R.string.cut_table));
                }
                menu.add(Menu.NONE, 22, item_number++,
                editor.getResources().getString(R.string.delete_table));
            }
        }
        // Autofill and a second item with raw id 16908838 are removed in every case, span or not.
        menu.removeItem(android.R.id.autofill);
        menu.removeItem(16908838);
        // Returning true lets the mode start even when the menu ends up empty.
        return true;
    }
    
    
    @Override
    public final boolean onActionItemClicked (ActionMode mode, MenuItem item) 
    {
        // consumed marks a span-specific id, finished decides whether the mode closes, and handled
        // is the return value; handled turns false only for an id no branch knows.
        boolean consumed = false;
        boolean finished = true;
        boolean handled = true;
        final ChipSpan span = editor.getSelectedSpan();
        if (span != null)
        {
            if (span instanceof ImageAttachmentSpan)
            {
                final ImageAttachmentSpan image_span = (ImageAttachmentSpan)span;
                final ImageBlock text_model = image_span.model;
                // Ids 1 to 4 match the resize items added in onCreateActionMode and pass the size
                // name with the span. For example, id 2 sends "medium".
                if (item.getItemId() == 1)
                {
                    consumed = true;
                    editor.insertImage("small", image_span);
                }
                else if (item.getItemId() == 2)
                {
                    consumed = true;
                    editor.insertImage("medium", image_span);
                }
                else if (item.getItemId() == 3)
                {
                    consumed = true;
                    editor.insertImage("medium+", image_span);
                }
                else if (item.getItemId() == 4)
                {
                    consumed = true;
                    editor.insertImage("large", image_span);
                }
                else if (item.getItemId() == 5)
                {
                    consumed = true;
                    // Save and open both pass the model's alt text as the file spec. With no
                    // listener, the click is still consumed and the mode closes.
                    final String filespec = text_model.alt;
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        ((EditorListener)editor.listenerRef.get()).saveImage(filespec);
                    }
                }
                else if (item.getItemId() == 6)
                {
                    consumed = true;
                    final String filespec = text_model.alt;
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        ((EditorListener)editor.listenerRef.get()).openImage(filespec);
                    }
                }
            }
            else if (span instanceof LabelSpan)
            {
                final LabelSpan text_span = (LabelSpan)span;
                final LinkBlock text_model = text_span.model;
                if (item.getItemId() == 11)
                {
                    consumed = true;
                    final String hyperlink_root = text_model.title;
                    final String hyperlink = (hyperlink_root == null) ? "" : hyperlink_root;
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        ((EditorListener)editor.listenerRef.get()).openLink(hyperlink);
                    }
                }
                else if (item.getItemId() == 12)
                {
                    consumed = true;
                    // The span is fetched again and compared with the one this branch started
                    // from; updateGroup is sent only if the two are equal.
                    final ChipSpan selected_span_root = editor.getSelectedSpan();
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        // Null url, title and subtitle are sent as empty strings. The range is
                        // start plus length, so a selection from 10 to 15 gives 10 and 5.
                        if (selected_span_root != null && 
                            selected_span_root.equals(text_span) == true)
                        {
                            ((EditorListener)editor.listenerRef.get()).updateGroup(
                            text_model.url == null ? "" : text_model.url, 
                            text_model.title == null ? "" : text_model.title,
                            text_model.subtitle == null ? "" : text_model.subtitle, 
                            new TextRange(
                            editor.get_selection_start(), 
                            editor.get_selection_end() - editor.get_selection_start()));    
                        }
                    }
                }
                else if (item.getItemId() == 13)
                {
                    consumed = true;
                    final ChipSpan selected_span_root = editor.getSelectedSpan();
                    if (selected_span_root != null && 
                        selected_span_root.equals(text_span) == true)
                    {
                        editor.onEnter();
                    }
                }
            }
            else if (span instanceof TableDrawable)
            {
                final TableDrawable table_span = (TableDrawable)span;
                if (item.getItemId() == 21)
                {
                    consumed = true;
                    final ChipSpan selected_span_root = editor.getSelectedSpan();
                    // The table's start offset in content is read before the listener check. It is
                    // sent with the raw table text, and a null text becomes empty.
                    final int start_position = editor.content.getSpanStart(table_span);
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        if (selected_span_root != null && 
                            selected_span_root.equals(table_span))
                        {
                            final String display_title = table_span.table.rawText;
                            ((EditorListener)editor.listenerRef.get()).editTableAt(start_position, display_title == null ? "" : display_title);    
                        }
                    }
                }
                else if (item.getItemId() == 22)
                {
                    consumed = true;
                    final ChipSpan selected_span_root = editor.getSelectedSpan();
                    if (selected_span_root != null && 
                        selected_span_root.equals(table_span) == true)
                    {
                        editor.onEnter();
                    }
                }
            }
        }
        // Ids that no span branch consumed, including copy and cut chosen on a span, are handled
        // as ordinary text actions.
        if (!consumed)
        {
            finished = true;
            if (item.getItemId() == android.R.id.cut)
            {
                if (editor.hasSelection())
                {
                    // The range is captured before copying and set again afterwards, so onEnter
                    // runs on the same start and end.
                    final int start = editor.get_selection_start();
                    final int end = editor.get_selection_end();
                    editor.copySelection();
                    editor.setSelectionSafe(start, end);
                    editor.onEnter();
                }
            } 
            else if (item.getItemId() == android.R.id.copy)
            {
                editor.copySelection();
            } 
            else if (item.getItemId() == android.R.id.paste)
            {
                editor.pasteFromClipboard(false);
            } 
            else if (item.getItemId() == android.R.id.pasteAsPlainText)
            {
                editor.pasteFromClipboard(true);
            } 
            else if (item.getItemId() == android.R.id.selectAll)
            {
                // Select all is the only action that leaves the mode open. The flag is true only
                // while the selectAll call runs.
                finished = false;
                editor.isSelectingAll = true;
                editor.selectAll();
                editor.isSelectingAll = false;
            } 
            else if (item.getItemId() == android.R.id.textAssist)
            {
                // Text assist sends the selected text itself to openLink, and does so only when a
                // listener is present.
                if (editor.hasSelection())
                {
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        final CharSequence display_text_selection = 
                        editor.content.subSequence(editor.get_selection_start(), 
                        editor.get_selection_end());
                        final String selected_text = display_text_selection.toString();
                        ((EditorListener)editor.listenerRef.get()).openLink(selected_text);
                    }
                }
            }
            else if (item.getItemId() == android.R.id.undo)
            {
                editor.undoLastEdit();
            } 
            else if (item.getItemId() == android.R.id.redo)
            {
                editor.handleTouchSequence();
            } 
            else handled = false;
        }
        // The mode closes for every id except select all, including unknown ids that return false,
        // and the editor's reference to the mode is dropped.
        if (finished) 
        {
            mode.finish();
            if (editor.actionMode != null)
            {
                editor.actionMode = null;
            }
        }
        return handled;
    }
}
