package app.model;

public class DocumentDetails{
    public String title;

    public boolean hidden;

    public int index;

    /**
     * Title, hidden flag and index are stored exactly as passed in.
     */
    public DocumentDetails(String title1, String docId, boolean hidden1, int index1){
        this.title = title1;
        this.hidden = hidden1;
        this.index = index1;
    }
}
