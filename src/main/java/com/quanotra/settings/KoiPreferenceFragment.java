/*
 * Shows the current pond's koi (taken from PondsManager) as a list, and lets the user add, edit
 * and delete them. onCreateView turns each KoiModel into a row map in viewItemList, and
 * KoiItemAdapter binds those maps to rows. Each listener changes both the pond model and
 * viewItemList, then calls invalidateViews so the rows redraw from the updated maps. The add and
 * edit flows share one KoiEditorDialog, and each installs its own confirm listener and clears it
 * after confirming. An edit toggle shows or hides per-row delete areas, and the add button turns
 * red once the pond holds KOI_LIMIT koi.
 */
package com.quanotra.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotra.koipond_pro.R;
import com.quanotra.models.KoiModel;
import com.quanotra.models.KoiModel.KoiSize;
import com.quanotra.models.PondModel;
import com.quanotra.models.PondsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KoiPreferenceFragment extends PreferenceFragment {
	/**
	 * Cap on the pond's koi count: at or above it, Add shows a toast instead of the editor and the
	 * button text is red.
	 */
	private final static int KOI_LIMIT = 15;
	/**
	 * Row maps shared by the adapter and every listener; a row's index here is the adapter
	 * position the listeners use to find it.
	 */
	List<Map<String, Object>> viewItemList = new ArrayList<Map<String, Object>>();
	
	/**
	 * The model is stored under a key that is not in from, so SimpleAdapter ignores it while
	 * listeners can still recover the KoiModel behind a row.
	 */
	private static final String MODELKEY = "KOIMODEL";
	
	/**
	 * Paired with to by index: Preview binds to koiPreviewImage, Size to koiSize and Delete to
	 * koiDeletion.
	 */
	private static final String[] from = new String[] {"Preview",  "Size", "Delete"};
	private static final int [] to = new int[] {R.id.koiPreviewImage, R.id.koiSize, R.id.koiDeletion};
	/**
	 * A LinkedHashMap keeps insertion order, so speciesItems built from its keys gives KOIA1 index
	 * 0, KOIA2 index 1 and so on.
	 */
	public static final Map<String, Integer> speciesThumbnailMap = new SpeciesThumbnailMap();

	public static final Set<String> freeSpeciesSet = new FreeSpeciesSet();
	/**
	 * Insertion order fixes the sizeItems indexes as SMALL 0, MEDIUM 1, BIG 2.
	 */
	public static final Map<KoiSize, Integer> sizeEnumStringResMap = new SizeStringResMap();
	private KoiPondSettings prefActivity;
	/**
	 * Read by getView on every bind, so rows created or recycled after a toggle still show or hide
	 * their delete area correctly.
	 */
	private boolean editMode; 
	private KoiEditorDialog koiEditorDialog;
	
	/**
	 * These lists mirror the map key orders and turn a model's values into dialog selection
	 * indexes, e.g. KOIA3 gives 2 and BIG gives 2.
	 */
	private List<KoiSize> sizeItems;
	private ArrayList<String> speciesItems;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefActivity = (KoiPondSettings) getActivity();
		// Created once per fragment and reused by both the add and the edit flows.
		koiEditorDialog = new KoiEditorDialog(prefActivity);
		editMode = false;

		speciesItems = new ArrayList<String>();
		for (String species: speciesThumbnailMap.keySet())
			speciesItems.add(species);
		sizeItems = new ArrayList<KoiModel.KoiSize>();
		for (KoiSize size: sizeEnumStringResMap.keySet())
			sizeItems.add(size);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Typeface typeface = Typeface.createFromAsset(prefActivity.getAssets(), "fonts/century-gothic.ttf");
		prefActivity.updateActionBar(R.string.pref_koi_custom, R.drawable.custumkoi);
		final  Resources res = prefActivity.getResources();
		View v = inflater.inflate(R.layout.koi_listview, container, false);
		
		final ListView listView = (ListView) v.findViewById(R.id.koi_listview);
		
		// The list is a field that outlives the view, so it is cleared before the rows are
		// rebuilt; otherwise recreating the view would duplicate every koi.
		viewItemList.clear();
		List<KoiModel> koiModels = PondsManager.getInstance().getCurrentPond().getKoiModels();
		
		for (KoiModel model: koiModels) {
			Map<String, Object> item = new HashMap<String, Object>();
			// A species missing from the thumbnail map leaves a null preview value in the row.
			item.put(from[0], speciesThumbnailMap.get(model.species));
			item.put(from[1], res.getString(sizeEnumStringResMap.get(model.size)));
			item.put(from[2], R.drawable.remove_icon);
			item.put(MODELKEY, model);
			viewItemList.add(item);
		}

		final Button editButton = (Button)v.findViewById(R.id.deleteButton);
		editButton.setOnClickListener(new EditButtonClickListener(editButton, listView));

		final Button addButton = (Button)v.findViewById(R.id.addButton);
		addButton.setOnClickListener(new AddButtonClickListener(res, listView,
				addButton));
		// Covers a pond that is already full when the screen opens, e.g. 15 koi gives a red Add
		// button from the start.
		if (koiModels.size() >= KOI_LIMIT)
			addButton.setTextColor(Color.RED);
		
		if (KoiPondSettings.useGothic) {
			editButton.setTypeface(typeface);
			addButton.setTypeface(typeface);
		}

		// The adapter also gets the list view and Add button so that its delete listeners can
		// redraw rows and recolor the button.
		SimpleAdapter adapter = new KoiItemAdapter(getActivity(),
				viewItemList, R.layout.koi_item, from, to, typeface,
				listView, addButton);
		listView.setAdapter(adapter);

		listView. setOnItemClickListener(new KoiItemClickListener(res,
				listView));
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the dialog's item lists each time the fragment resumes.
		if (koiEditorDialog != null){
			koiEditorDialog.updateKoiItems();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	static class FreeSpeciesSet extends LinkedHashSet<String> {
		private static final long serialVersionUID = 1L;

		FreeSpeciesSet() {
			add( "KOIA1");
			add( "KOIA2");
			add( "KOIA3");
			add( "KOIA4");
			add( "KOIA5");
			add( "KOIA6");
			add( "KOIA7");
			add( "KOIB1");
			add( "KOIB2");
			add( "KOIB3");
			add( "KOIB4");
			add( "KOIB5");
			add( "KOIB6");
			add( "KOIB7");
			add( "KOIB8");
		}
	}
	static class SpeciesThumbnailMap extends LinkedHashMap<String,Integer> {
		private static final long serialVersionUID = 1L;

		SpeciesThumbnailMap() {
			put("KOIA1", R.drawable.koi1);
			put("KOIA2", R.drawable.koi2);
			put("KOIA3", R.drawable.koi3);
			put("KOIA4", R.drawable.koi4);
			put("KOIA5", R.drawable.koi5);
			put("KOIA6", R.drawable.koi6);
			put("KOIA7", R.drawable.koi7);
			put("KOIB1", R.drawable.koi8);
			put("KOIB2", R.drawable.koi9);
			put("KOIB3", R.drawable.koi10);
			put("KOIB4", R.drawable.koi11);
			put("KOIB5", R.drawable.koi12);
			put("KOIB6", R.drawable.koi13);
			put("KOIB7", R.drawable.koi14);
			put("KOIB8", R.drawable.koi15);
		}
	}
	
	static class SizeStringResMap extends LinkedHashMap<KoiModel.KoiSize, Integer> {
		private static final long serialVersionUID = 1L;

		SizeStringResMap() {
			put(KoiModel.KoiSize.SMALL, R.string.koi_size_small);
			put(KoiModel.KoiSize.MEDIUM, R.string.koi_size_medium);
			put(KoiModel.KoiSize.BIG, R.string.koi_size_big);
		}
	}

	class KoiItemAdapter extends SimpleAdapter {
		private final Typeface typeface;
		private final ListView listView;
		private final Button addButton;

		KoiItemAdapter(
				Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, Typeface typeface,
				ListView listView, Button addButton) {
			super(context, data, resource, from, to);
			this.typeface = typeface;
			this.listView = listView;
			this.addButton = addButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super binds the from/to values; the typeface and delete-area visibility are then set
			// on every bind so that recycled views do not keep stale state.
			View view = super.getView(position, convertView, parent);

			TextView sizeTextView = (TextView) view
					.findViewById(R.id.koiSize);
			if (KoiPondSettings.useGothic)
				sizeTextView.setTypeface(typeface, Typeface.NORMAL);

			View deleteArea = view.findViewById(R.id.deleteArea);

			deleteArea.setVisibility(editMode ? View.VISIBLE : View.GONE);

			// A new listener on each bind captures the position the view shows now, so a recycled
			// view deletes its current row.
			deleteArea.setOnClickListener(new DeleteAreaClickListener(
					position, listView, addButton));

			return view;
		}

		class DeleteAreaClickListener implements View.OnClickListener {
			private final int position;
			private final ListView listView;
			private final Button addButton;

			DeleteAreaClickListener(int position, ListView listView,
					Button addButton) {
				this.position = position;
				this.listView = listView;
				this.addButton = addButton;
			}

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.koi_editor_dialog_title));
				builder.setIcon(R.drawable.ic_launcher);
				builder.setMessage(R.string.koi_remove_dialog_message);
				// Confirm is wired to the negative button and Cancel to the positive one; Cancel
				// has a null listener, so it only dismisses the dialog.
				builder.setNegativeButton(R.string.confirm,
						new ConfirmDeleteListener(position, listView,
								addButton));
				builder.setPositiveButton(R.string.cancel, null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			class ConfirmDeleteListener implements
					DialogInterface.OnClickListener {
				private final int position;
				private final ListView listView;
				private final Button addButton;

				ConfirmDeleteListener(int position, ListView listView, Button addButton) {
					this.position = position;
					this.listView = listView;
					this.addButton = addButton;
				}

				public void onClick(DialogInterface dialog, int id) {
					// The model is read before the row is removed, because the row map is the only
					// link from this position to the KoiModel.
					KoiModel deletedItem = (KoiModel) viewItemList.get(
							position).get(MODELKEY);
					viewItemList.remove(position);

					PondsManager.getInstance().getCurrentPond().removeKoiModel(deletedItem);
					// Redraws the rows from viewItemList, whose later entries have shifted down
					// one index after the removal.
					listView.invalidateViews();
					// Restores the normal color once a deletion takes the count below the limit,
					// e.g. 15 down to 14.
					if (PondsManager.getInstance().getCurrentPond().getKoiModels().size() < KOI_LIMIT) {
						addButton.setTextColor(Color.WHITE);
					}
				}
			}
		}
	}

	class EditButtonClickListener implements View.OnClickListener {
		private final Button editButton;
		private final ListView listView;

		EditButtonClickListener(Button editButton, ListView listView) {
			this.editButton = editButton;
			this.listView = listView;
		}

		/**
		 * Listener to implement "Edit" button switching: toggles the
		 * delete areas of the visible items with a fade animation.
		 */
		public void onClick(View v) {
			editMode = !editMode;

			editButton.setText(editMode ? R.string.koi_done : R.string.koi_edit);
			editButton.setTextColor(Color.BLUE);

			// Bounded by the item count, but getChildAt returns null for positions without an
			// on-screen child, hence the null check; rows that are not on screen pick up the mode
			// in getView.
			for (int i = 0; i < viewItemList.size(); i++) {
				View view = listView.getChildAt(i);

				if (view != null) {
					View deleteArea = view.findViewById(R.id.deleteArea);

					deleteArea.setVisibility(editMode ? View.VISIBLE
							: View.GONE);

					// Fades from 0 to 1 when entering edit mode and from 1 to 0 when leaving it,
					// over 300 ms.
					AlphaAnimation alphaAnimation = new AlphaAnimation(
							editMode ? 0.0F : 1.0F, editMode ? 1.0F : 0.0F);
					alphaAnimation.setDuration(300);

					deleteArea.startAnimation(alphaAnimation);
				}
			}
		}
	}

	class AddButtonClickListener implements View.OnClickListener {
		private final Resources res;
		private final ListView listView;
		private final Button addButton;

		AddButtonClickListener(Resources res, ListView listView,
				Button addButton) {
			this.res = res;
			this.listView = listView;
			this.addButton = addButton;
		}

		/**
		 * Listener for the Add Button. Shows a KoiEditorDialog seeking
		 * user to input Koi Type and Size info.
		 */
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// The limit is checked against the pond's own list, not viewItemList.
			if (PondsManager.getInstance().getCurrentPond().getKoiModels().size() >= KOI_LIMIT) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.koi_count_limit_hint),
						Toast.LENGTH_SHORT).show();
			} else {
				// The confirm listener is installed before the dialog opens, replacing whatever
				// the edit flow may have left.
				koiEditorDialog.setConfirmListenner(new ConfirmAddListener(
						res, listView, addButton));
				// In the edit flow these arguments are a speciesItems index and a sizeItems index,
				// in that order.
				koiEditorDialog.setCurrentItems(1,1);
				
				koiEditorDialog.show();
			}
		}

		/**
		 * Listener to implement Koi Editor dialog confirm operation. 
		 */
		class ConfirmAddListener implements DialogInterface.OnClickListener {
			private final Resources res;
			private final ListView listView;
			private final Button addButton;

			ConfirmAddListener(Resources res, ListView listView,
					Button addButton) {
				this.res = res;
				this.listView = listView;
				this.addButton = addButton;
			}

			public void onClick(DialogInterface dialog, int which) {
				KoiModel newItem = new KoiModel();
				newItem.size = koiEditorDialog.getSize();
				newItem.species = koiEditorDialog.getSpecies();
				newItem.fromDB = false;
				newItem.pondId = 0;
				
				// The pond is updated first; the matching row is then appended at the end of
				// viewItemList.
				PondsManager.getInstance().getCurrentPond().addKoiModel(newItem);
				
				Map<String, Object> newViewItem = new HashMap<String, Object>();
				newViewItem.put(from[0], speciesThumbnailMap.get(newItem.species));
				newViewItem.put(from[1], res.getString(sizeEnumStringResMap.get(newItem.size)));
				newViewItem.put(from[2], R.drawable.remove_icon);
				newViewItem.put(MODELKEY, newItem);
				
				viewItemList.add(newViewItem);
				listView.invalidateViews();

				// Clearing the listener after dismissing means a later show cannot fire this add
				// handler again.
				koiEditorDialog.dismiss();
				koiEditorDialog.setConfirmListenner(null);
				
				// Turns Add red as soon as this addition reaches the limit, e.g. 14 up to 15.
				if (PondsManager.getInstance().getCurrentPond().getKoiModels().size() >= KOI_LIMIT) {
					addButton.setTextColor(Color.RED);
				}
			}
		}
	}


	class KoiItemClickListener implements AdapterView.OnItemClickListener {
		private final Resources res;
		private final ListView listView;

		KoiItemClickListener(Resources resources, ListView listView) {
			this.res = resources;
			this.listView = listView;
		}

		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position indexes viewItemList directly to find the model being edited.
			KoiModel editItem = (KoiModel) viewItemList.get(position).get(MODELKEY);
			
			// indexOf returns -1 for a species or size that is not in the lists.
			koiEditorDialog.setCurrentItems(
					speciesItems.indexOf(editItem.species),
					sizeItems.indexOf(editItem.size));
			
			koiEditorDialog.show();
			// The listener captures the position and the model, so the confirm handler updates the
			// same row and KoiModel that were clicked.
			koiEditorDialog.setConfirmListenner(new ConfirmEditListener(position, editItem, res, listView));
			
		}
		
		class ConfirmEditListener implements DialogInterface.OnClickListener {
			private final int position;
			private final KoiModel updatedModel;
			private final Resources res;
			private final ListView listView;

			ConfirmEditListener(int position, KoiModel updatedModel,
					Resources res, ListView listView) {
				this.position = position;
				this.updatedModel = updatedModel;
				this.res = res;
				this.listView = listView;
			}

			@SuppressWarnings("unchecked")
			public void onClick(DialogInterface dialog, int which) {
				PondModel currentPond = PondsManager.getInstance().getCurrentPond();
				Map<String, Object> itemToUpdate = viewItemList.get(position);
				
				String species = koiEditorDialog.getSpecies();
				// Only a changed field is written to the pond; the preview is then read back from
				// updatedModel after updateKoiSpecies.
				if (!species.equals(updatedModel.species)) {
					currentPond.updateKoiSpecies(updatedModel, species);
					itemToUpdate.put(from[0], speciesThumbnailMap.get(updatedModel.species));
				}
				
				KoiSize size = koiEditorDialog.getSize();
				// Size works the same way: the label is rebuilt from updatedModel.size after the
				// pond update.
				if (!size.equals(updatedModel.size)) {
					currentPond.updateKoiSize(updatedModel, size);
					itemToUpdate.put(from[1], res.getString(sizeEnumStringResMap.get(updatedModel.size)));
				}
				
				// Redraws the rows so the changed thumbnail or size label shows without rebuilding
				// the adapter.
				listView.invalidateViews();
				
				koiEditorDialog.dismiss();
				// Clears the edit listener so the shared dialog does not keep this position for
				// the next use.
				koiEditorDialog.setConfirmListenner(null);
			}
		}
	}
}
