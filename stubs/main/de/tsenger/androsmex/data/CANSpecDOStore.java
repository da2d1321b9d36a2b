// Sustituto de código externo (de.tsenger.androsmex.data), que ningún repositorio sirve: solo los
// miembros que usa la aplicación.
package de.tsenger.androsmex.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Almac&eacute;n de los CAN conocidos, guardado en las preferencias compartidas del dispositivo
 * para que se conserve entre reinicios de la aplicaci&oacute;n. Cada CAN se identifica por su
 * n&uacute;mero.
 */
public class CANSpecDOStore {

	private static final String PREFERENCES = "CANSPECDO_STORE";
	private static final String KEY = "CANS";

	private final SharedPreferences preferences;

	public CANSpecDOStore(final Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Lista modificable con los CAN guardados, en el orden en que se guardaron. */
	public List<CANSpecDO> getAll() {
		final List<CANSpecDO> cans = new ArrayList<>();
		try {
			final JSONArray array = new JSONArray(this.preferences.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				final JSONArray can = array.getJSONArray(i);
				cans.add(new CANSpecDO(can.getString(0), can.getString(1), can.getString(2)));
			}
		}
		catch (final JSONException e) {
			// Datos ilegibles: se tratan como un almac&eacute;n vac&iacute;o.
		}
		return cans;
	}

	/** Guarda el CAN o, si su n&uacute;mero ya estaba, lo sustituye en su sitio. */
	public void save(final CANSpecDO canSpec) {
		final List<CANSpecDO> cans = this.getAll();
		final int index = indexOf(cans, canSpec);
		if (index < 0) cans.add(canSpec);
		else cans.set(index, canSpec);
		this.store(cans);
	}

	public void delete(final CANSpecDO canSpec) {
		final List<CANSpecDO> cans = this.getAll();
		final int index = indexOf(cans, canSpec);
		if (index >= 0) {
			cans.remove(index);
			this.store(cans);
		}
	}

	public boolean contains(final CANSpecDO canSpec) {
		return indexOf(this.getAll(), canSpec) >= 0;
	}

	private static int indexOf(final List<CANSpecDO> cans, final CANSpecDO canSpec) {
		for (int i = 0; i < cans.size(); i++) {
			if (cans.get(i).getCanNumber().equals(canSpec.getCanNumber())) return i;
		}
		return -1;
	}

	private void store(final List<CANSpecDO> cans) {
		final JSONArray array = new JSONArray();
		for (final CANSpecDO can : cans) {
			array.put(new JSONArray().put(can.getCanNumber()).put(can.getUserName()).put(can.getThird()));
		}
		this.preferences.edit().putString(KEY, array.toString()).apply();
	}
}
