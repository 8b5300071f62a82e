/*
 * A plain holder for five text fields of a support entry (main heading, short description,
 * description, sub heading and sub description), set by the constructor and read or replaced
 * through accessors.
 */
package dalrebex.dailyfish.models;

public class SupportCompany {

    /**
     * The fields are public, so callers can also read and write them directly.
     */
    public String main_heading,description,sub_description,sub_heading,short_description;


    /**
     * The argument order differs from the field order: new SupportCompany("H", "S", "D", "SD",
     * "SH") gives short_description "S", description "D", sub_description "SD" and sub_heading
     * "SH".
     */
    public SupportCompany(String heading, String short_description, String description, String sub_description, String sub_heading)
    {
        this.main_heading=heading;
        this.description=description;
        this.sub_description=sub_description;
        this.sub_heading=sub_heading;
        this.short_description=short_description;

    }

    public void setMain_heading(String main_heading)
    {
        this.main_heading=main_heading;
    }

    public String getMain_heading()

    {
        return  main_heading;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }

    public String getDescription()
    {
        return description;
    }

    public String getShort_description()
    {
        return short_description;
    }

    public void setSub_heading(String sub_heading)
    {
        this.sub_heading=sub_heading;
    }

    public String getSub_heading()
    {
        return sub_heading;
    }

    public void setSub_description(String sub_description)
    {
        this.sub_description=sub_description;
    }

    public String getSub_description()
    {
        return sub_description;
    }

}
