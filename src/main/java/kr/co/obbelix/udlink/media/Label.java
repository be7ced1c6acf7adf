package kr.co.obbelix.udlink.media;

/**
 * Immutable caption holder: there is no setter, so the text is fixed at construction.
 */
public class Label {
    private String text;

    /**
     * Create a label with the given text
     *
     * @param text label's caption
     */
    public Label(String text) {
        this.text = text;
    }

    /**
     * Return label's text
     *
     * @return label's caption
     */
    public String getText() {
        return text;
    }
}
