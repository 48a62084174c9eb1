package kd.bos.form;

/** Stand-in for the platform's link shown in a confirm box. */
public class MessageBoxLink {
    private String text;
    private String url;
    private String value;

    public MessageBoxLink() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return text + (url == null ? "" : " <" + url + ">") + (value == null ? "" : " =" + value);
    }
}
