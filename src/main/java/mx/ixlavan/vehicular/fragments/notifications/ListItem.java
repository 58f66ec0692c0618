/*
 * Holds the title, message and date of one notification row; the constructor sets them once, and
 * afterwards they are only read.
 */
package mx.ixlavan.vehicular.fragments.notifications;

/**
 * Elemento de la lista de notificaciones
 */
public class ListItem {

    private String title;
    private String message;
    private String date;

    public ListItem(String title, String message, String date, int icon, int counter, int type) {
        this.title = title;
        this.message = message;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
