/*
 * Holds a heading and a description for one fish information entry, both set once by the
 * constructor.
 */
package dalrebex.dailyfish.models;

public class KnowYourFish {

    public String main_heading;
    public String description;

    public KnowYourFish(String main_heading, String description) {
        this.main_heading = main_heading;
        this.description = description;
    }
    public String getMain_heading() {
        return main_heading;
    }
    public String getDescription() {
        return description;
    }
}
