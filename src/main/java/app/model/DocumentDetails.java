package app.model;

public class DocumentDetails{
    public String message;

    public boolean available;

    public int apiLevel;

    /**
     * Message, available flag and API level are stored exactly as passed in.
     */
    public DocumentDetails(String message, String info, boolean available, int apiLevel){
        this.message = message;
        this.available = available;
        this.apiLevel = apiLevel;
    }
}
