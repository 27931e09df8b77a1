/*
 * Shows the fields of the farm chosen in FarmsFragment and lets the user add a field through an
 * inline form. On a tap it copies the field's details into the shared current sample before
 * opening InfoFragment. getFieldsTask loads the list: it runs once in onViewCreated and again
 * after each successful add. Each run clears the adapter, re-adds the "Title" and "Search"
 * placeholders and appends the fields, so real rows always start at position 2. layoutCreateField
 * shows the add form (layoutAddField); the close button or a successful save hides it.
 */
package welrino.com.planttissueplus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.Field;
import welrino.com.planttissueplus.model.IDescriptable;
import welrino.com.planttissueplus.model.Response;

public class FieldsFragment extends AbstractFragment {
    public static final String FIELDS = "Fields";
    private SearchableArrayAdapter fieldAdapter;

    private ListView list;
    private View layoutCreateField;
    private View layoutAddField;
    private EditText textFieldName;
    private View imageCloseAdd;
    private View imageAddField;
    private ViewFlipper flipperList;

    public FieldsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fields, container, false);

        list = rootView.findViewById(R.id.list);

        layoutCreateField = rootView.findViewById(R.id.layoutCreateField);
        layoutAddField = rootView.findViewById(R.id.layoutAddField);

        textFieldName = rootView.findViewById(R.id.textFieldName);
        imageCloseAdd = rootView.findViewById(R.id.imageCloseAdd);
        imageAddField = rootView.findViewById(R.id.imageAddField);
        flipperList = rootView.findViewById(R.id.flipperList);

        // The farm description that FarmsFragment stored on the current sample is passed to the
        // adapter along with the FIELDS label.
        fieldAdapter = new SearchableArrayAdapter(mContext, R.layout.list_item_detail, FIELDS,
            Application.getCurrentSample().getFarmDescription());
        list.setAdapter(fieldAdapter);

        fieldAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Title";
            }
        });

        fieldAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Search";
            }
        });

        setupHeader(rootView.findViewById(R.id.headerRoot));

        addListeners();

        return rootView;
    }

    private void addListeners() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 and 1 hold the placeholder rows, which are not Field objects, so the
                // cast below would fail on them.
                if (position <= 1) return;

                Field field = (Field)fieldAdapter.getItem(position);

                Application.getCurrentSample().setFieldDescription(field.getDescription());
                Application.getCurrentSample().setFieldID(field.getId());
                // Crop name, variety and the fifty-percent emergence date are copied as well, so
                // the current sample holds the whole selected field and not just its ID.
                Application.getCurrentSample().setCropName(field.getCropName());
                Application.getCurrentSample().setVariety(field.getVariety());
                Application.getCurrentSample().setFiftyPctEmergenceDate(field.getFiftyPctEmergenceDate());

                mainActivity.replaceFragment(new InfoFragment(), true, false,
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, InfoFragment.INFO);
            }
        });

        layoutCreateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutAddField.setVisibility(View.VISIBLE);
                // showSoftInput acts on the view that has focus, so focus moves to the name box
                // first.
                textFieldName.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textFieldName, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        imageCloseAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the form and dismisses the keyboard using the name box's window token. The
                // typed text stays in the box.
                layoutAddField.setVisibility(View.GONE);
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(textFieldName.getWindowToken(), 0);
            }
        });

        imageAddField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new field takes whatever text was typed, together with the farm ID that
                // FarmsFragment stored on the current sample.
                String fieldName = textFieldName.getText().toString();

                final Field field = new Field();
                field.setDescription(fieldName);
                field.setFarmID(Application.getCurrentSample().getFarmID());

                // Created on the UI thread and captured as final so the background task can use
                // it.
                final ApiManager apiManager = new ApiManager(getContext());

                new AsyncTask<Void, Void, Response<Field>>() {
                    @Override
                    protected Response<Field> doInBackground(Void... params) {
                        try {
                            return apiManager.addField(field);
                        } catch (Exception ex) {
                            Log.d("ERROR", ex.getMessage(), ex);
                            // Any exception becomes a Response that wraps an empty Error, so
                            // onPostExecute receives a Response object instead of null.
                            return new Response<>(new welrino.com.planttissueplus.model.Error());
                        }
                    }

                    @Override
                    protected void onPostExecute(Response<Field> response) {
                        // The user may have left the screen while the field was being saved.
                        if (getActivity() == null) return;

                        // On success a fresh task reloads the list, and the form and keyboard
                        // close. Otherwise the form stays open and the response's error message
                        // appears in a toast.
                        if (response.success()) {
                            getFieldsTask().execute();
                            layoutAddField.setVisibility(View.GONE);
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(textFieldName.getWindowToken(), 0);

                        } else {
                            Toast.makeText(getActivity(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load happens here, after onCreateView has assigned fieldAdapter and
        // flipperList, because the task's onPostExecute uses both.
        getFieldsTask().execute();

    }

    /**
     * Returns a new task on every call because an AsyncTask instance can be executed only once;
     * calling execute again on the same instance throws IllegalStateException.
     */
    private AsyncTask<Void, Void, List<Field>> getFieldsTask() {
        return new AsyncTask<Void, Void, List<Field>>() {

            @Override
            protected List<Field> doInBackground(Void... params) {
                ApiManager apiManager = new ApiManager(mContext);
                try {
                    // getFields is called first and any exception from it is ignored, so
                    // allFieldsByFarmID below still runs, and its result is what the list shows.
                    apiManager.getFields();
                } catch (Exception ex) {}
                return apiManager.allFieldsByFarmID(Application
                    .getCurrentSample().getFarmID());
            }

            protected void onPostExecute(List<Field> fields) {
                // clear also removes the placeholders, so they are re-added before the fields.
                // This keeps positions 0 and 1 reserved for them, matching the click guard.
                fieldAdapter.clear();

                fieldAdapter.add(new IDescriptable() {
                    @Override
                    public String getDescription() {
                        return "Title";
                    }
                });

                fieldAdapter.add(new IDescriptable() {
                    @Override
                    public String getDescription() {
                        return "Search";
                    }
                });

                fieldAdapter.addAll(fields);
                fieldAdapter.notifyDataSetChanged();

                // Switches the flipper to its second child (index 1) once the data is in the
                // adapter.
                flipperList.setDisplayedChild(1);
            }
        };
    }
}
