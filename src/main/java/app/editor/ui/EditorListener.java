/*
 * Callbacks the editor UI sends to its host, reached through the editor's listenerRef.
 * EditorActionCallback calls saveImage, openImage, openLink, updateGroup and editTableAt from
 * toolbar items, and uses openLink for both link titles and text-assist selections.
 */
package app.editor.ui;

public interface EditorListener
{
    void applyStyle (EditableText style);
    boolean isSupported (String attribute_name);
    void setCaption (String attribute_type);
    void setHeader (String file_location);
    void setFlag (int attribute, boolean on);
    void init ();
    void editTableAt (int x, String table_type);
    void bindItem (EditableText list_item, String indent_amount);
    void setVisible (boolean on); 
    void setReadOnly (boolean on);
    void refresh ();
    void onRefreshSetup ();
    void reset ();
    void toggleMode ();
    void setLabelAt (int x, String list_view);
    void insertSpan (int x, String list_view, String indent_type, EditableText menu_type);
    /**
     * Receives empty strings in place of null link fields, and a range built from the selection
     * start and its length.
     */
    void updateGroup (String hyperlink, String text, String view_group, TextRange termination_condition);
    void saveImage (String resource_name);
    void openImage (String external_source);
    void openLink (String hyperlink_root);
    void hideKeyboard ();
    void dismiss ();
    void onClose ();
    int  getLevel ();
    void setFontSize (int file_location);
    void dismissPopup ();    
}
