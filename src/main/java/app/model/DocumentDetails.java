package app.model;

public class DocumentDetails{
    public String title;

    public boolean hidden;

    public int index;

    /**
     * Title, hidden flag and index are stored exactly as passed in.
     */
    public DocumentDetails(String title, String docId, boolean hidden, int index){
        this.title = title;
        this.hidden = hidden;
        this.index = index;
    }
}
