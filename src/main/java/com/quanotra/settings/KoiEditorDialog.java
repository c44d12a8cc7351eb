/*
 * A dialog with two spinners, one for a koi's species and one for its size. updateKoiItems fills
 * them from KoiPreferenceFragment's speciesThumbnailMap and sizeEnumStringResMap. Each spinner
 * position is the index into the matching list kept here, so getSpecies and getSize turn the
 * selection back into a value, and setCurrentItems selects by the same indexes. Confirm only
 * forwards to the listener set with setConfirmListenner, as a BUTTON_POSITIVE click, while cancel
 * dismisses. updateKoiItems has to run before any selection is set or read.
 */
package com.quanotra.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.quanotra.koipond_pro.R;
import com.quanotra.models.KoiModel.KoiSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Chooses a koi's species and size. The choosers list KoiPreferenceFragment's species and sizes in
 * key order, so their positions are the fragment's indexes. Confirm calls the confirm listener.
 */
public class KoiEditorDialog extends Dialog {
	private final Spinner speciesChooser;
	private final Spinner sizeChooser;
	private final List<String> speciesItems = new ArrayList<String>();
	private final List<KoiSize> sizeItems = new ArrayList<KoiSize>();
	private DialogInterface.OnClickListener confirmListenner;

	public KoiEditorDialog(Context context) {
		super(context);
		setTitle(R.string.koi_editor_dialog_title);
		setContentView(R.layout.koi_editor_dialog);
		speciesChooser = (Spinner) findViewById(R.id.koiSpeciesChooser);
		sizeChooser = (Spinner) findViewById(R.id.koiSizeChooser);
		findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog stays open here; the confirm listener reads the choices and decides
				// what happens next.
				confirmListenner.onClick(KoiEditorDialog.this, BUTTON_POSITIVE);
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void updateKoiItems() {
		// Both lists are rebuilt on every call, so the positions always follow the maps' current
		// key order.
		speciesItems.clear();
		speciesItems.addAll(KoiPreferenceFragment.speciesThumbnailMap.keySet());
		List<Map<String, Integer>> thumbnails = new ArrayList<Map<String, Integer>>();
		for (String species : speciesItems)
			thumbnails.add(Collections.singletonMap("Preview",
					KoiPreferenceFragment.speciesThumbnailMap.get(species)));
		speciesChooser.setAdapter(new SimpleAdapter(getContext(), thumbnails,
				R.layout.koi_species_item, new String[] {"Preview"},
				new int[] {R.id.koiPreviewImage}));

		sizeItems.clear();
		sizeItems.addAll(KoiPreferenceFragment.sizeEnumStringResMap.keySet());
		List<String> sizeNames = new ArrayList<String>();
		for (KoiSize size : sizeItems)
			sizeNames.add(getContext().getString(
					KoiPreferenceFragment.sizeEnumStringResMap.get(size)));
		sizeChooser.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, sizeNames));
	}

	public void setCurrentItems(int speciesIndex, int sizeIndex) {
		speciesChooser.setSelection(speciesIndex);
		sizeChooser.setSelection(sizeIndex);
	}

	public String getSpecies() {
		// The selected position indexes speciesItems directly, which holds only because the
		// adapter was built from that same list in the same order.
		return speciesItems.get(speciesChooser.getSelectedItemPosition());
	}

	public KoiSize getSize() {
		return sizeItems.get(sizeChooser.getSelectedItemPosition());
	}

	public void setConfirmListenner(DialogInterface.OnClickListener listener) {
		confirmListenner = listener;
	}
}
