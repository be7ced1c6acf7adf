/*
 * Drive and disc states, each carrying a label equal to its constant name, where next cycles
 * through them in declaration order.
 */
package kr.co.obbelix.udlink.activity.container;

public enum DiscMode
{
    NODISC("NODISC"),         // 드라이브에 디스크 없음.
    AUDIO_PLAY("AUDIO_PLAY"),       // 음악을 재생 중입니다.
    EXPLORER("EXPLORER"),
    BURNER("BURNER"),

    UNSUPPORTED("UNSUPPORTED");

    private static DiscMode[] MODES = DiscMode.values();

    private String label = null;

    DiscMode(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Wraps around: UNSUPPORTED has ordinal 4, and (4 + 1) % 5 = 0 gives NODISC.
     */
    public DiscMode next()
    {
        return MODES[(this.ordinal() + 1) % MODES.length];
    }
}
