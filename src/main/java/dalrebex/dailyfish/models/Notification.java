/*
 * Holds a notification's message, title, type and parameter text from the constructor. It also
 * holds a SubProduct attached separately through setSubProduct, which stays null until that call.
 */
package dalrebex.dailyfish.models;

public class Notification {
    String message;
    String title;
    String type;
    String parameter;
    SubProduct subProduct;

    public Notification(String message, String title, String type, String parameter) {
        this.message = message;
        this.title = title;
        this.type = type;
        this.parameter = parameter;
    }

    public String getMessage() {
        return message;
    }
    public String getParameter() {
        return parameter;
    }
    public String getTitle() {
        return title;
    }
    public String getType() {
        return type;
    }
    public void setSubProduct(SubProduct subProduct) {
        this.subProduct = subProduct;
    }
    public SubProduct getSubProduct() {
        return subProduct;
    }
}
