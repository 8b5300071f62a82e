/*
 * Models a recipe with its text fields, ingredient list, preparation steps and two lists of
 * SubProduct items, and moves it between Android components as a Parcelable. Three constructors
 * fill progressively more fields and leave the rest null, while the lists start empty and are then
 * filled through the add and set methods. writeToParcel and the Parcel constructor keep one shared
 * order: webId and the other full-constructor values, then shareURL and youtubeURL, then the four
 * lists. Date strings are reformatted for display on demand, and the rating is parsed to a Float
 * on every read.
 */
package dalrebex.dailyfish.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Recipe implements Parcelable {

    public static final Creator<Recipe> CREATOR = new Creator<Recipe>() {
        @Override
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        @Override
        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };
    private int webId;
    private String title;
    private String description;
    private String image;
    private String ingredientImage;
    private String category;
    private String cuisine;
    private String cookingType;
    private String cutType;
    private String preparationTime;
    private String cookingTime;
    private String totalTime;
    private String createdBy;
    /**
     * rating is kept as text and only parsed in getRating. No constructor sets shareURL or
     * youtubeURL, so they stay empty strings until a setter or the Parcel constructor assigns
     * them.
     */
    private String rating, shareURL = "", youtubeURL = "";
    private String content;
    private String status;
    private String createdTime;
    private String updateTime;
    /**
     * The lists start empty and no constructor fills them; callers add or replace their contents
     * after construction.
     */
    List<Ingredient> ingredients = new ArrayList<>();
    List<String> preparationSteps = new ArrayList<>();
    List<SubProduct> subProducts = new ArrayList<>();
    List<SubProduct> alternateProducts = new ArrayList<>();

    /**
     * Short form: every other text field, including rating and createdTime, stays null.
     */
    public Recipe(int webId, String title, String image, String createdBy) {
        this.webId = webId;
        this.title = title;
        this.image = image;
        this.createdBy = createdBy;
    }

    /**
     * Adds rating and the published time, which is stored as createdTime so
     * getFormattedCreatedTime can format it.
     */
    public Recipe(int webId, String title, String image, String createdBy, String rating, String publishedTime) {
        this.webId = webId;
        this.title = title;
        this.image = image;
        this.createdBy = createdBy;
        this.rating = rating;
        this.createdTime = publishedTime;
    }

    public Recipe(int webId, String title, String description, String image, String ingredientImage, String category, String cuisine, String cookingType, String cutType, String preparationTime, String cookingTime, String totalTime, String createdBy, String rating, String content, String status, String createdTime, String updateTime) {
        this.webId = webId;
        this.title = title;
        this.description = description;
        this.image = image;
        this.ingredientImage = ingredientImage;
        this.category = category;
        this.cuisine = cuisine;
        this.cookingType = cookingType;
        this.cutType = cutType;
        this.preparationTime = preparationTime;
        this.cookingTime = cookingTime;
        this.totalTime = totalTime;
        this.createdBy = createdBy;
        this.rating = rating;
        this.content = content;
        this.status = status;
        this.createdTime = createdTime;
        this.updateTime = updateTime;
    }

    protected Recipe(Parcel in) {
        webId = in.readInt();
        title = in.readString();
        description = in.readString();
        image = in.readString();
        ingredientImage = in.readString();
        category = in.readString();
        cuisine = in.readString();
        cookingType = in.readString();
        cutType = in.readString();
        preparationTime = in.readString();
        cookingTime = in.readString();
        totalTime = in.readString();
        createdBy = in.readString();
        rating = in.readString();
        content = in.readString();
        status = in.readString();
        createdTime = in.readString();
        updateTime = in.readString();
        // shareURL and youtubeURL come after updateTime here and in writeToParcel, not in
        // declaration order; both sides must keep this sequence.
        shareURL = in.readString();
        youtubeURL = in.readString();
        // A list written as null comes back as null from these create calls; addSubProduct and
        // addAlternateProducts recreate such a null list before adding.
        ingredients = in.createTypedArrayList(Ingredient.CREATOR);
        preparationSteps = in.createStringArrayList();
        subProducts = in.createTypedArrayList(SubProduct.CREATOR);
        alternateProducts = in.createTypedArrayList(SubProduct.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(webId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(ingredientImage);
        dest.writeString(category);
        dest.writeString(cuisine);
        dest.writeString(cookingType);
        dest.writeString(cutType);
        dest.writeString(preparationTime);
        dest.writeString(cookingTime);
        dest.writeString(totalTime);
        dest.writeString(createdBy);
        dest.writeString(rating);
        dest.writeString(content);
        dest.writeString(status);
        dest.writeString(createdTime);
        dest.writeString(updateTime);
        dest.writeString(shareURL);
        dest.writeString(youtubeURL);
        // Lists go after all scalar fields, in the same order the Parcel constructor reads them.
        dest.writeTypedList(ingredients);
        dest.writeStringList(preparationSteps);
        dest.writeTypedList(subProducts);
        dest.writeTypedList(alternateProducts);
    }

    public int getWebId() {
        return webId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getIngredientImage() {
        return ingredientImage;
    }

    public String getCategory() {
        return category;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getCookingType() {
        return cookingType;
    }

    public String getCutType() {
        return cutType;
    }

    public String getPreparationTime() {
        return preparationTime;
    }

    public String getCookingTime() {
        return cookingTime;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Stores the raw text; parsing waits until getRating, so any string is accepted here.
     */
    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * Unparseable or missing text yields 0.0f instead of an exception. For example, "4.5" gives
     * 4.5f, and "n/a" or a summary recipe's null gives 0.0f.
     */
    public Float getRating() {
        try {
            return Float.parseFloat(rating);
        } catch (NumberFormatException | NullPointerException e) {
            return 0.0f;
        }
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and keeps only the date part as "MMM dd,yyyy". If parsing
     * fails, createdTime is returned unchanged.
     */
    public String getFormattedCreatedTime() {
        String returnValue = createdTime;
        try {
            Date oldDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(createdTime);
            returnValue = new SimpleDateFormat("MMM dd,yyyy").format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Unlike getFormattedCreatedTime, this keeps the time as well, on a 12-hour clock: an hour of
     * 14 in the input is shown as 02 with a PM marker. Month names follow the default locale, and
     * a string that does not parse is returned as it was.
     */
    public String getFormattedUpdateTime() {
        String returnValue = updateTime;
        try {
            Date oldDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(updateTime);
            returnValue = new SimpleDateFormat("MMM dd,yyyy hh:mm a").format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Returns the live list, so edits by the caller change this recipe directly.
     */
    public List<Ingredient> getIngredient() {
        return ingredients;
    }

    /**
     * Replaces the list reference rather than copying, so the caller's list becomes this recipe's
     * state.
     */
    public void setIngredient(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    /**
     * Delegates to List.get, so an index outside 0 to size minus one throws
     * IndexOutOfBoundsException.
     */
    public Ingredient getIngredient(int index) {
        return ingredients.get(index);
    }

    public void addIngredient(Ingredient ingredient) {
        ingredients.add(ingredient);
    }

    public void clearIngredient() {
        ingredients.clear();
    }

    public List<String> getPreparationSteps() {
        return preparationSteps;
    }

    public void setPreparationSteps(List<String> preparationSteps) {
        this.preparationSteps = preparationSteps;
    }

    /**
     * Same bounds rule as getIngredient(int): the index must lie within the current step count.
     */
    public String getPreparationSteps(int index) {
        return preparationSteps.get(index);
    }

    /**
     * Steps are kept in the order they are added, which is also the order they are parceled.
     */
    public void addPreparationSteps(String preparationStep) {
        preparationSteps.add(preparationStep);
    }

    public void clearPreparationSteps() {
        preparationSteps.clear();
    }

    /**
     * Recreates the list when it is null, as after setSubProducts(null) or unparceling a null
     * list, so adding never fails on a missing list.
     */
    public void addSubProduct(SubProduct subProduct) {
        if (subProducts == null)
            subProducts = new ArrayList<>();
        subProducts.add(subProduct);
    }

    public void setSubProducts(List<SubProduct> subProducts) {
        this.subProducts = subProducts;
    }

    public List<SubProduct> getSubProducts() {
        return subProducts;
    }

    /**
     * Same lazy creation as addSubProduct, for the alternate list.
     */
    public void addAlternateProducts(SubProduct subProduct) {
        if (alternateProducts == null)
            alternateProducts = new ArrayList<>();
        alternateProducts.add(subProduct);
    }

    /**
     * Replaces the alternate list reference; a null here is handled later by addAlternateProducts,
     * which recreates the list.
     */
    public void setAlternateProducts(List<SubProduct> subProducts) {
        this.alternateProducts = subProducts;
    }

    public List<SubProduct> getAlternateProducts() {
        return alternateProducts;
    }

    /**
     * A null set here is written to the Parcel as null and read back as null, replacing the
     * empty-string default.
     */
    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }

    public String getShareURL() {
        return shareURL;
    }

    public void setYoutubeURL(String youtubeURL) {
        this.youtubeURL = youtubeURL;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }
}
