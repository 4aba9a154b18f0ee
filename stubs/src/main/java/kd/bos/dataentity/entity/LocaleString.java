package kd.bos.dataentity.entity;

// Stand-in for the host platform: a caption text.
public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
