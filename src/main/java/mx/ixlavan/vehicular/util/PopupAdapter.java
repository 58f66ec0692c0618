package mx.ixlavan.vehicular.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import mx.ixlavan.vehicular.R;

/**
 * Adaptador para visualizar el cuadro de informacion que se muestra al presionar sobre un marcador.
 *
 *
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

	LayoutInflater inflater=null;
    DrawerItem drawerItem=null;

    public PopupAdapter(LayoutInflater inflater, DrawerItem drawerItem) {
        this.inflater=inflater;
        this.drawerItem = drawerItem;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return(null);
    }

    /**
     * Se encarga de generar el componente con la informacion del marcador en un cuadro
     * para poder visualizar los datos sin complicaciones
     *
     * @param marker
     * @return view
     */
    @Override
    public View getInfoContents(Marker marker) {
        View popup = inflater.inflate(R.layout.popup, null);

        TextView title_popup = (TextView)popup.findViewById(R.id.title_popup);
        title_popup.setText(drawerItem.getTitle());
        TextView date_popup = (TextView)popup.findViewById(R.id.date_popup);
        date_popup.setText(drawerItem.getDate());
        TextView snippet_popup = (TextView)popup.findViewById(R.id.snippet_popup);
        snippet_popup.setMaxWidth(VarCon.Variables.pantallaWidth-10);
        snippet_popup.setMinHeight(1);
        snippet_popup.setMaxLines(drawerItem.getPopup().split("\n").length+2);
        snippet_popup.setText(drawerItem.getPopup());
        popup.setMinimumWidth(VarCon.Variables.pantallaWidth-10);
        return(popup);
    }
}
