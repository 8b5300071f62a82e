package dalrebex.dailyfish.models;

/**
 * A team member on the support pages. The image URL is base_url followed by image, joined with
 * no separator.
 */
public class SupportTeam {

    private String base_url;
    private String name;
    private String details;
    private String image;

    public SupportTeam(String base_url, String name, String details, String image) {
        this.base_url = base_url;
        this.name = name;
        this.details = details;
        this.image = image;
    }

    public String getBase_url() {
        return base_url;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getImage() {
        return image;
    }
}
