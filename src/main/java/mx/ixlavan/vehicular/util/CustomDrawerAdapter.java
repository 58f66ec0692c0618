/*
 * Feeds rows of device records into a list view and lets the user narrow them by title. getView
 * binds each DrawerItem to a reused row: texts, a status icon chosen from a numeric code, and
 * speed plus distance from the shared current location in VarCon.Variables. filter rebuilds the
 * visible list from a full snapshot taken at construction, then tells the view to redraw. The
 * visible list is the caller's own list object, so filtering changes it in place.
 */
package mx.ixlavan.vehicular.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.ixlavan.vehicular.R;

/**
 * Componente que se genera con las configuraciones en el DrawerItem para darle
 * un mejor formato para poder visualizar la informacion, se hizo con el fin de levantar
 * los registros que se pueden hacer dentro de la aplicacion
 */
@SuppressWarnings({"ConstantConditions"})
public class CustomDrawerAdapter extends BaseAdapter {

    // Must be an Activity, because getView casts it to get the layout inflater.
    Context context;
    // Kept by reference, not copied, so the clear and add calls in filter change the caller's list
    // too; getCount, getItem and getView all read this filtered view.
    public List<DrawerItem> drawerItemList;
    int layoutResID;
    // Full copy of the items as they were when the adapter was built; filter searches it and
    // restores from it, so items added to the source list later are not seen by filter.
    private ArrayList<DrawerItem> arrayList;

    public CustomDrawerAdapter(Context context, int layoutResID, List<DrawerItem> listItems) {
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResID;
        arrayList = new ArrayList<>();
        // The copy is taken before any filtering, so it always starts out holding the complete
        // set.
        this.arrayList.addAll(drawerItemList);
    }

    @Override
    public int getCount() {
        return drawerItemList.size();
    }

    @Override
    public DrawerItem getItem(int pos) {
        return drawerItemList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is only the position, so the same item gets a different id after filtering moves
        // it.
        return pos;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View rowView;
        DrawerItem drawerItem = drawerItemList.get(position);
        DrawerItem.DrawerItemHolder drawerHolder;
        // A new row is inflated, its views are cached in a holder, the holder is stored on this
        // item, and the row is tagged with the item so a later reuse can find the holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItem.DrawerItemHolder();
            rowView = inflater.inflate(layoutResID, parent, false);
            drawerHolder.title = (TextView) rowView.findViewById(R.id.row_title);
            drawerHolder.date = (TextView) rowView.findViewById(R.id.row_date);
            drawerHolder.message = (TextView) rowView.findViewById(R.id.row_message);
            drawerHolder.icon = (ImageView) rowView.findViewById(R.id.row_icon);
            drawerHolder.speed = (TextView) rowView.findViewById(R.id.row_speed);
            drawerItem.setItemHolder(drawerHolder);
            rowView.setTag(drawerItem);
        } else {
            // For a recycled row, the holder is reached through the item the row was first tagged
            // with; the tag is not updated, so the current item gets no holder of its own.
            drawerHolder = ((DrawerItem) row.getTag()).getItemHolder();
            rowView = row;
        }
        drawerHolder.title.setText(drawerItem.getTitle());
        drawerHolder.date.setText(drawerItem.getDate());
        drawerHolder.message.setText(drawerItem.getMessage());
        drawerHolder.position = position;
        /**
         * Parte Movil
         */
        switch (drawerItem.getIcon()) {
            // The tens digit picks the device type (0 to 9 in steps of ten) and the ones digit the
            // state: 0 gray inactive, 1 green active, 2 red inactive. For example, 21 gives the
            // green motorcycle icon and 42 the red box icon. Any code not listed, such as 3 or 13,
            // falls to the default red GPS icon.
            case 0:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.gps_act1);
                break;
            case 1:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.gps_act);
                break;
            case 2:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.gps_inac);
                break;
            /**
             * Parte Movil
             */
            case 10:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.movil_gris);
                break;
            case 11:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.movil_online);
                break;
            case 12:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.movil_offline);
                break;
            /**
             * Tipo Moto
             */
            case 20:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.moto_gris);
                break;
            case 21:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.moto_verde);
                break;
            case 22:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.moto_roja);
                break;
            /**
             * Tipo Reloj GPS Personal
             */
            case 30:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.reloj_gps_gris);
                break;
            case 31:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.reloj_gps_verde);
                break;
            case 32:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.reloj_gps_rojo);
                break;
            /**
             * Tipo GPS Lateral
             */
            case 40:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.caja_gris);
                break;
            case 41:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.caja_verde);
                break;
            case 42:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.caja_roja);
                break;
            /**
             * Tipo GPS Pequeño Personal
             */
            case 50:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.maletin_gris);
                break;
            case 51:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.maletin_verde);
                break;
            case 52:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.maletin_rojo);
                break;
            /**
             * Tipo Tracto
             */
            case 60:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.tracto_gris);
                break;
            case 61:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.tracto_verde);
                break;
            case 62:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.tracto_rojo);
                break;
            /**
             * Tipo Maquinaria
             */
            case 70:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.maquinaria_gris);
                break;
            case 71:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.maquinaria_verde);
                break;
            case 72:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.maquinaria_rojo);
                break;
            /**
             * Tipo Engranes
             */
            case 80:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.engranes_gris);
                break;
            case 81:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.engranes_verde);
                break;
            case 82:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.engranes_rojo);
                break;
            /**
             * Tipo Icono
             */
            case 90:
                //Inactivo Gris
                drawerHolder.icon.setImageResource(R.mipmap.gps_gris);
                break;
            case 91:
                //Activo Verde
                drawerHolder.icon.setImageResource(R.mipmap.gps_verde);
                break;
            case 92:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.gps_rojo);
                break;
            /**
             * Default
             */
            default:
                //Inactivo Rojo
                drawerHolder.icon.setImageResource(R.mipmap.gps_inac);
        }

        // Speed is always shown; a second line with the distance is added only when a current
        // location is known and the item has both coordinates.
        String speedAndDistance = "Velocidad:" + drawerItem.getSpeed() + "km/h";
        // Lat and lon must be numeric text, because parseDouble throws on anything else.
        if(VarCon.Variables.generalLocation!= null && drawerItem.getLat()!=null && drawerItem.getLon()!=null) {
            speedAndDistance = "Velocidad:" + drawerItem.getSpeed() + "km/h" + "\nDistancia:" + getDistance(Double.parseDouble(drawerItem.getLat()),Double.parseDouble(drawerItem.getLon())) + "km";
        }
        drawerHolder.speed.setText(speedAndDistance);
        return rowView;
    }


    /**
     * Calculo de Distancia
     */
    private String getDistance(double latitude, double longitude) {
        // Relies on the caller having checked that generalLocation is not null. distanceTo gives
        // meters, which are divided by 1000 to get kilometers.
        float distance = 0;
        float kilometers =  0;
        Location locationB = new Location("");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);
        distance = VarCon.Variables.generalLocation.distanceTo(locationB);
        kilometers = distance/1000;
        // Keeps up to three decimals and drops trailing zeros; for example, 12345.6 m gives
        // 12.3456 km, printed as 12.346, with the decimal separator of the default locale.
        DecimalFormat df = new DecimalFormat("#.###");
        String result = df.format(kilometers);
        return result;
    }

    /**
     * Filtro
     */
    public void filter(String charText)
    {
         // Both the query and each title are lowercased with the default locale, so the match
         // ignores case; for example, "ab" matches "Cabina".
         charText = charText.toLowerCase(Locale.getDefault());
        drawerItemList.clear();
        // An empty query restores every item from the snapshot, in its original order.
        if (charText.length() == 0)
        {
            drawerItemList.addAll(arrayList);
        }
        else
        {
            for (DrawerItem item : arrayList)
            {
                // Items without a title never match a non-empty query.
                if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    drawerItemList.add(item);
                }
            }
        }
        // Without this call the list view would keep drawing the rows it had before filtering.
        notifyDataSetChanged();
    }

}
