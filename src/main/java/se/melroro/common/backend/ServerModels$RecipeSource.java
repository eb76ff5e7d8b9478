package se.melroro.common.backend;

public class ServerModels$RecipeSource {
    public String url;
    public String text;
    public String originalText;
}
