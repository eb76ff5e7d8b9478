package se.melroro.common.backend;

public class ServerModels$VoiceMatch {
    /**
     * A boxed Float, so the score can be null.
     */
    public Float score;
    public String text;
}
