/*
 * Holds the text of a join-us section: a main heading and description plus a sub heading and sub
 * description. The values can be read and written through the getters, the setters or the public
 * fields.
 */
package dalrebex.dailyfish.models;

public class JoinUs {

    public String main_heading;
    public String description;
    public String sub_heading;
    public String sub_description;

    /**
     * The parameters put sub_description before sub_heading, unlike the field declarations, so
     * callers must pass them in this order.
     */
    public JoinUs(String main_heading, String description, String sub_description, String sub_heading) {
        this.main_heading = main_heading;
        this.description = description;
        this.sub_description = sub_description;
        this.sub_heading = sub_heading;
    }

    public void setMain_heading(String main_heading) {
        this.main_heading = main_heading;
    }

    public String getMain_heading() {
        return main_heading;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSub_heading(String sub_heading) {
        this.sub_heading = sub_heading;
    }

    public String getSub_heading() {
        return sub_heading;
    }

    public void setSub_description(String sub_description) {
        this.sub_description = sub_description;
    }

    public String getSub_description() {
        return sub_description;
    }
}
