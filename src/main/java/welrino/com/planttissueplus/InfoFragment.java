/*
 * Collects the descriptive part of the current sample: crop, growth stage, variety, notes,
 * soil-sample flag, a 50% emergence date and up to two photos. Crop, stage, variety and photo
 * choices are written straight into the sample returned by Application.getCurrentSample().
 * onCreateView wires the views and selection dialogs, then initializeFields copies the sample's
 * saved values back into them. Photos come from the camera or the gallery through
 * startActivityForResult; onActivityResult scales them down, stores them as Base64 JPEG strings in
 * the sample's picture list, and showPhotos refreshes the strip and counter. The notes, checkbox
 * and picked date reach the sample only when Next is pressed, which then checks crop and stage
 * before opening the tests screen.
 */
package welrino.com.planttissueplus;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.Crop;
import welrino.com.planttissueplus.model.Sample;
import welrino.com.planttissueplus.model.StageOfGrowth;
import welrino.com.planttissueplus.model.Variety;

public class InfoFragment extends AbstractFragment {

    public static final String INFO = "Info";
    /**
     * Request codes shared by activity results and permission requests: the plain codes add a
     * photo, while the _1 and _2 codes replace the photo at index 0 or 1 of the sample's picture
     * list.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_SELECT_PHOTO = 2;
    static final int REQUEST_EDIT_PHOTO_1 = 3;
    static final int REQUEST_EDIT_PHOTO_2 = 4;
    static final int REQUEST_SELECT_PHOTO_1 = 5;
    static final int REQUEST_SELECT_PHOTO_2 = 6;
    private ViewGroup container;
    private View buttonNext;
    private TextView textCrop;
    private TextView textGrowthStage;
    private TextView textVariety;
    private CheckBox checkboxSoilSample;
    private EditText textNewVariety;
    private EditText textAdditionalInformation;
    private EditText textSampleDescription;
    private ArrayAdapter<Variety> varietyArrayAdapter;
    private View layoutNewVariety;
    private View buttonNewVariety;
    private View buttonCancelVariety;
    private View layoutCrop;
    private View layoutGrowthStage;
    private View layoutVariety;
    private View layoutFullScale;
    private ImageView imageFullScale;
    private RecyclerView listPhotos;
    private ArrayAdapter<StageOfGrowth> stageOfGrowthArrayAdapter;
    private ApiManager apiManager;
    private SearchableArrayAdapter farmAdapter;
    private TextView textFieldDate;
    private TextView textImageCounter;
    /**
     * Date chosen in the picker during this visit; it stays null until one is picked and is copied
     * into the sample only when Next is pressed.
     */
    private Date fiftyPctEmergenceDate;
    /**
     * Content Uri handed to the camera as its output target; createImageFile sets it and
     * onActivityResult reads it back, so it is the only link between launching the camera and
     * loading its photo.
     */
    Uri mCurrentPhotoUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        this.container = container;
        // Supplies the locally stored crops, varieties and growth stages that fill the selection
        // dialogs.
        this.apiManager = new ApiManager(getActivity());
        this.textCrop = rootView.findViewById(R.id.textCrop);
        this.textGrowthStage = rootView.findViewById(R.id.textGrowthStage);
        this.textVariety = rootView.findViewById(R.id.textVariety);
        this.layoutNewVariety = rootView.findViewById(R.id.layoutNewVariety);
        this.textAdditionalInformation = rootView.findViewById(R.id.textAdditionalInformation);
        this.textSampleDescription = rootView.findViewById(R.id.textSampleDescription);
        this.buttonNext = rootView.findViewById(R.id.buttonNext);
        this.layoutGrowthStage = rootView.findViewById(R.id.layoutGrowthStage);
        this.layoutVariety = rootView.findViewById(R.id.layoutVariety);
        this.layoutCrop = rootView.findViewById(R.id.layoutCrop);
        this.checkboxSoilSample = rootView.findViewById(R.id.checkboxSoilSample);
        this.textNewVariety = rootView.findViewById(R.id.textNewVariety);
        this.buttonNewVariety = rootView.findViewById(R.id.buttonNewVariety);
        this.buttonCancelVariety = rootView.findViewById(R.id.buttonCancelVariety);
        this.textFieldDate = rootView.findViewById(R.id.text_field_date);


        this.buttonNewVariety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text becomes a new variety that is appended to the locally stored list
                // and saved, then set as the current sample's variety and shown in the label.
                Variety variety = new Variety();
                variety.setDescription(textNewVariety.getText().toString());
                ApiManager apiManager = new ApiManager(getContext());
                List<Variety> varieties = apiManager.getLocalVarieties();
                varieties.add(variety);
                apiManager.saveLocalVarieties(varieties);
                Application.getCurrentSample().setVariety(variety.getDescription());
                textVariety.setText(variety.getDescription());
                layoutNewVariety.setVisibility(View.GONE);

                // Hide the Soft keyboard
                View focusView = getActivity().getCurrentFocus();
                // Hiding the keyboard needs the window token of the focused view; with nothing
                // focused the step is skipped.
                if (focusView != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        });

        this.buttonCancelVariety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only hides the entry row; any typed text stays in textNewVariety.
                layoutNewVariety.setVisibility(View.GONE);
            }
        });

        // The growth-stage dialog reads the sample's current crop when it is built, so a crop
        // already on the sample yields its stage list right away.
        setupCropDialog(container);
        setupVarietyDialog(container);
        setupGrowthStageDialog(container);
        setupNextButton();

        textFieldDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at today's date each time, not at a date picked earlier.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);


                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Display Selected date in TextView
                        Calendar cal = Calendar.getInstance();
                        // The calendar starts at the current instant and set() replaces only year,
                        // month and day, so the stored Date keeps the time of day of the pick.
                        cal.set(year, month, day);

                        // The Date is held in the field, not in the sample, until Next copies it
                        // over.
                        fiftyPctEmergenceDate = cal.getTime();
                        // The picker's month is zero-based
                        textFieldDate.setText("50% emergence date: " + (month + 1) + "/" + day + "/" + year);
                    }
                }, year, month, day).show();
            }
        });


        setupHeader(rootView.findViewById(R.id.headerRoot));

        // setupPhotos ends with showPhotos, so the counter and strip reflect photos the sample
        // already has.
        setupPhotos(rootView);

        // Fills the views from the sample last, after every listener is in place.
        initializeFields();

        return rootView;
    }

    /**
     * Creates a new file Uri that we can have the camera to save the file at
     */
    private Uri createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "JPEG_" plus a timestamp to the second plus "_", then ".jpg", so two
        // captures within the same second target the same file name.
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Photos go into a "planttissueplus" folder on shared external storage; mkdirs creates it
        // with any missing parents on first use, and its result is not checked.
        File path = Environment.getExternalStorageDirectory();
        File dir = new File(path, "planttissueplus");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Only the path is built here; the file itself is written by the camera app.
        File file = new File(dir, imageFileName + ".jpg");

        // getUriForFile turns the path into a content Uri under this FileProvider authority, which
        // the camera app can write to; the Uri is also kept for onActivityResult.
        mCurrentPhotoUri = FileProvider.getUriForFile(getActivity(), "welrino.com.planttissueplus.provider", file);
        return mCurrentPhotoUri;
    }

    /**
     * Opened from the counter only while fewer than two photos exist; both branches use codes that
     * add a photo rather than replace one.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped row is matched by its label text, so the labels in items and in these
                // checks must stay identical.
                if (items[item].equals("Take Photo")) {
                    dispatchTakePictureIntent(REQUEST_TAKE_PHOTO);
                } else if (items[item].equals("Choose from Library")) {
                    // ACTION_PICK over the media store's external images, limited to image types
                    // and wrapped in a chooser; the result returns with REQUEST_SELECT_PHOTO.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    );
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_SELECT_PHOTO);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Menu for the photo at photoIndex in the strip: camera and gallery choices replace that slot,
     * View Photo shows it full screen, Remove This Photo deletes it.
     */
    private void selectExistingImage(final int photoIndex) {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "View Photo", "Remove This Photo", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Replace Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // Index 0 maps to the _1 codes and any other index to the _2 codes, which
                    // onActivityResult turns into replace-at-0 or replace-at-1.
                    int requestCode = photoIndex == 0 ? REQUEST_EDIT_PHOTO_1 : REQUEST_EDIT_PHOTO_2;
                    dispatchTakePictureIntent(requestCode);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    );
                    intent.setType("image/*");

                    int requestCode = photoIndex == 0 ? REQUEST_SELECT_PHOTO_1 : REQUEST_SELECT_PHOTO_2;
                    startActivityForResult(Intent.createChooser(intent, "Select File"), requestCode);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                } else if (items[item].equals("View Photo")) {
                    // The stored Base64 string is decoded again for the full-screen overlay;
                    // tapping the overlay hides it.
                    imageFullScale.setImageBitmap(decodeBase64(Application.getCurrentSample().getPictures().get(photoIndex)));
                    layoutFullScale.setVisibility(View.VISIBLE);
                } else if (items[item].equals("Remove This Photo")) {
                    // Removing index 0 shifts the second photo into slot 0, so the list keeps no
                    // gap and showPhotos redraws both strip and counter.
                    Application.getCurrentSample().getPictures().remove(photoIndex);
                    showPhotos();
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Multiplies by densityDpi / 160 (DENSITY_DEFAULT) in float, so ratios like 1.5 are kept; on a
     * 480 dpi screen 96 dp gives 96 * 3 = 288 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Divides by densityDpi / density; with densityDpi 480 and density 3.0 the divisor is 160, so
     * 320 px gives 2.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / metrics.density);
        return dp;
    }

    /**
     * Both groups of request codes follow the same path: decode a bitmap, encode it to Base64, put
     * it into the picture list at the slot the code selects, then showPhotos below redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_TAKE_PHOTO ||
                requestCode == REQUEST_EDIT_PHOTO_1 ||
                requestCode == REQUEST_EDIT_PHOTO_2
                ) {
            // On a cancelled capture nothing is loaded and the picture list is left as it was.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Camera photos are decoded at a fixed quarter size: inSampleSize 4 turns a 4000 x
            // 3000 photo into about 1000 x 750, whatever the original size; inJustDecodeBounds
            // false makes this a real pixel decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = 4;
            bounds.inPurgeable = true;
            ContentResolver resolver = getActivity().getContentResolver();
            Bitmap bitmap;
            try {
                // The photo is read through the content resolver from the same Uri the camera
                // wrote to; any exception is treated like an unreadable image.
                InputStream in = resolver.openInputStream(mCurrentPhotoUri);
                bitmap = BitmapFactory.decodeStream(in, null, bounds);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                bitmap = null;
            }
            // Null covers both a failed read and data the decoder cannot parse; a toast is shown
            // and the list stays unchanged.
            if (bitmap == null) {
                Toast.makeText(getContext(), "The photo could not be loaded.", Toast.LENGTH_LONG).show();
                return;
            }

            List<String> pictures = Application.getCurrentSample().getPictures();

            // An added photo goes to slot 0 when the list is empty and to slot 1 otherwise; the
            // counter opens the add menu only below two photos, so add(1, ...) always has one
            // element before it.
            if (requestCode == REQUEST_TAKE_PHOTO && pictures.size() == 0) {
                pictures.add(0, encodeTobase64(bitmap));

            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                pictures.add(1, encodeTobase64(bitmap));

            } else if (requestCode == REQUEST_EDIT_PHOTO_1) {
                // Replacing is remove then insert at the same index; with two photos, replacing
                // slot 0 leaves the other photo at slot 1.
                pictures.remove(0);
                pictures.add(0, encodeTobase64(bitmap));
            } else {
                pictures.remove(1);
                pictures.add(1, encodeTobase64(bitmap));
            }
        }

        if (requestCode == REQUEST_SELECT_PHOTO ||
                requestCode == REQUEST_SELECT_PHOTO_1 ||
                requestCode == REQUEST_SELECT_PHOTO_2
                ) {
            // Picking was cancelled, nothing to load
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }

            // getData() is the content Uri of the picked image.
            Uri uri = data.getData();

            // The Uri is resolved to a file path by querying its DATA column; without a cursor or
            // a row the path stays null.
            String[] projection = {MediaStore.MediaColumns.DATA};
            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null,
                    null);
            // loadInBackground runs the query on the calling thread and returns the cursor
            // directly.
            Cursor cursor = cursorLoader.loadInBackground();
            String selectedImagePath = null;
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read, and the cursor is closed whether or not a row was
                // found.
                if (cursor.moveToFirst())
                    selectedImagePath = cursor.getString(column_index);
                cursor.close();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without pixels, so a sample size can
            // be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, options);
            // Scale doubles while both halved sides stay at least 600 px. For 4000 x 3000: 2000 x
            // 1500 passes, giving 2; 1000 x 750 passes, giving 4; 500 x 375 stops, so scale is 4
            // and the decode is about 1000 x 750. Images whose shorter side is under 1200 px keep
            // scale 1.
            int scale = 1;
            while (options.outWidth / scale / 2 >= 600
                    && options.outHeight / scale / 2 >= 600)
                scale *= 2;
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels with that sample size.
            Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
            if (bitmap == null) {
                Toast.makeText(getContext(), "The photo could not be loaded.", Toast.LENGTH_LONG).show();
                return;
            }

            List<String> pictures = Application.getCurrentSample().getPictures();


            // Same slot rules as the camera branch: add to slot 0 or 1, or remove and reinsert at
            // the slot the code names.
            if (requestCode == REQUEST_SELECT_PHOTO && pictures.size() == 0) {
                pictures.add(0, encodeTobase64(bitmap));

            } else if (requestCode == REQUEST_SELECT_PHOTO) {
                pictures.add(1, encodeTobase64(bitmap));

            } else if (requestCode == REQUEST_SELECT_PHOTO_1) {
                pictures.remove(0);
                pictures.add(0, encodeTobase64(bitmap));

            } else if (requestCode == REQUEST_SELECT_PHOTO_2) {
                pictures.remove(1);
                pictures.add(1, encodeTobase64(bitmap));

            }
        }

        // Redraws the strip and counter after any change to the picture list.
        showPhotos();
    }

    /**
     * Shows the sample's photos; a tap on one offers to replace, view or remove it, and the
     * counter adds a photo while there are fewer than two.
     */
    private void setupPhotos(View rootView) {
        textImageCounter = rootView.findViewById(R.id.textImageCounter);
        layoutFullScale = rootView.findViewById(R.id.layoutFullScale);
        imageFullScale = rootView.findViewById(R.id.imageFullScale);
        listPhotos = rootView.findViewById(R.id.listPhotos);

        // Horizontal strip of thumbnails; the adapter reads the sample's picture list directly on
        // every bind and count, so the list itself is the data and showPhotos only signals that it
        // changed.
        listPhotos.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        listPhotos.setAdapter(new RecyclerView.Adapter<ImageViewHolder>() {
            @Override
            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                // Each cell is a 96 dp square converted to pixels, with 8 px margins, cropped to
                // fill.
                int size = (int) convertDpToPixel(96, parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
                params.setMargins(8, 8, 8, 8);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return new ImageViewHolder(imageView);
            }

            @Override
            public void onBindViewHolder(final ImageViewHolder holder, int position) {
                // Each bind decodes the Base64 string again; no bitmap is cached.
                holder.imageView.setImageBitmap(decodeBase64(Application.getCurrentSample().getPictures().get(position)));
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the index matches the
                        // current list after removals.
                        selectExistingImage(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return Application.getCurrentSample().getPictures().size();
            }
        });

        textImageCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is possible only below two photos, which keeps the list at most two long
                // through adds.
                if (Application.getCurrentSample().getPictures().size() < 2) {
                    selectImage();
                }
            }
        });

        // Tapping the full-screen overlay closes it.
        layoutFullScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutFullScale.setVisibility(View.GONE);
            }
        });

        showPhotos();
    }

    /**
     * With 0 or 1 photo the counter reads "Add Photo (0/2)" or "Add Photo (1/2)"; with two or more
     * it reads "Photos (2/2)". notifyDataSetChanged then rebinds every thumbnail.
     */
    private void showPhotos() {
        int count = Application.getCurrentSample().getPictures().size();
        textImageCounter.setText(count < 2 ? "Add Photo (" + count + "/2)" : "Photos (2/2)");
        listPhotos.getAdapter().notifyDataSetChanged();
    }

    /**
     * Start the intent to take a picture
     */
    private void dispatchTakePictureIntent(int requestCode) {

        // Below Android M (API 23) permissions are granted at installation, so the camera starts
        // directly; from M on, storage and camera must both be granted at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Pre-Marshmallow. Permissions are done at install time.
            dispatchPictureIntent(requestCode);
        } else {
            //Post-Marshmallow. Check if we have a permission before trying
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                dispatchPictureIntent(requestCode);
            else {
                // One permission is requested per round, storage first; onRequestPermissionsResult
                // calls back into this method, which then asks for the camera if it is still
                // missing.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale returns true after an earlier denial,
                    // so the toast explains the need before the prompt appears again.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        Toast.makeText(getContext(), "External storage permission required to save images", Toast.LENGTH_SHORT).show();

                    // The photo request code doubles as the permission request code, so the retry
                    // after granting still knows which slot the photo goes to.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                        Toast.makeText(getContext(), "Camera is required to take pictures.", Toast.LENGTH_SHORT).show();

                    requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
                }
            }
        }
    }

    private void dispatchPictureIntent(int requestCode) {
        // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT makes the camera app write the full photo to the
        // given Uri instead of returning a thumbnail in the result.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            Uri photoUri = null;

            try {
                // A failed file setup is logged and the camera is not started; the user sees no
                // message.
                photoUri = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d("CANNOT CREATE FILE", ex.getMessage(), ex);
            }
            // Continue only if the File was successfully created
            if (photoUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Asks the camera app for portrait orientation.
                takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The result returns to onActivityResult with this code.
                startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }

    /**
     * The crop dialog is built once from the locally stored crops and only shown when the crop row
     * is tapped.
     */
    private void setupCropDialog(final ViewGroup container) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, container, false);
        dialog.setContentView(rootView);
        ListView listView = rootView.findViewById(R.id.list_selection);

        // getView inflates with the activity's inflater, reuses convertView when the list recycles
        // rows, and shows only each item's description.
        final ArrayAdapter<Crop> arrayAdapter = new ArrayAdapter<Crop>
                (getActivity().getApplicationContext(), R.layout.list_item_selection) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_selection, parent, false);

                TextView textItem = convertView.findViewById(R.id.text_selection);
                textItem.setText(getItem(position).getDescription());
                return convertView;
            }
        };

        arrayAdapter.addAll(apiManager.getLocalCrops());
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Crop crop = arrayAdapter.getItem(position);
                // Picking a crop sets its name on the sample, clears the stage id and description,
                // resets the stage and variety labels to their placeholders, and rebuilds the
                // growth-stage dialog so its list matches the new crop.
                Application.getCurrentSample().setCropName(crop.getDescription());

                final List<StageOfGrowth> growthstages = apiManager.allStageOfGrowthByCropName(Application.getCurrentSample().getCropName());
                // The stage row becomes fully opaque once the chosen crop has at least one stage.
                if (growthstages.size() > 0) {
                    layoutGrowthStage.setAlpha(1);
                }
                Application.getCurrentSample().setStageOfGrowthID(null);
                Application.getCurrentSample().setStageOfGrowth(null);
                textCrop.setText(crop.getDescription());
                textGrowthStage.setText("Growth Stage");
                textVariety.setText("Variety");
                // Rebuilding replaces stageOfGrowthArrayAdapter and the stage row's click
                // listener, so the previous stage dialog is no longer reachable.
                setupGrowthStageDialog(container);
                dialog.dismiss();

            }
        });
        layoutCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
    }

    /**
     * Two fixed entries are inserted ahead of the stored varieties, so position 0 is "New
     * Variety", 1 is "None" and stored varieties start at position 2.
     */
    private void setupVarietyDialog(final ViewGroup container) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, container, false);
        dialog.setContentView(rootView);
        ListView listView = rootView.findViewById(R.id.list_selection);

        varietyArrayAdapter = new ArrayAdapter<Variety>
                (getActivity().getApplicationContext(), R.layout.list_item_selection) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_selection, parent, false);

                TextView textItem = convertView.findViewById(R.id.text_selection);
                textItem.setText(getItem(position).getDescription());
                return convertView;
            }
        };
        final List<Variety> varieties = apiManager.getLocalVarieties();
        Variety newVariety = new Variety();
        newVariety.setDescription("New Variety");
        varieties.add(0, newVariety);
        Variety noneVariety = new Variety();
        noneVariety.setDescription("None");
        varieties.add(1, noneVariety);
        varietyArrayAdapter.addAll(varieties);
        listView.setAdapter(varietyArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the inline entry row handled by buttonNewVariety; position 1
                // clears the sample's variety and empties the label.
                if (position == 0) {
                    dialog.dismiss();
                    layoutNewVariety.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    Application.getCurrentSample().setVariety(null);
                    textVariety.setText("");
                    dialog.dismiss();
                } else {
                    // Any other position stores that variety's description on the sample, not an
                    // object or id.
                    Variety variety = varietyArrayAdapter.getItem(position);
                    Application.getCurrentSample().setVariety(variety.getDescription());
                    textVariety.setText(variety.getDescription());
                    dialog.dismiss();
                }
            }
        });
        layoutVariety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
    }

    /**
     * Runs at start and again after each crop pick; the stage list comes from apiManager for the
     * sample's current crop name, which may be null or empty before a crop is chosen.
     */
    private void setupGrowthStageDialog(final ViewGroup container) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, container, false);
        dialog.setContentView(rootView);
        ListView listView = rootView.findViewById(R.id.list_selection);

        stageOfGrowthArrayAdapter = new ArrayAdapter<StageOfGrowth>
                (getActivity().getApplicationContext(), R.layout.list_item_selection) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_selection, parent, false);

                TextView textItem = convertView.findViewById(R.id.text_selection);
                textItem.setText(getItem(position).getDescription());
                return convertView;
            }
        };

        final List<StageOfGrowth> sogList = apiManager.allStageOfGrowthByCropName(Application.getCurrentSample().getCropName());
        stageOfGrowthArrayAdapter.addAll(sogList);
        listView.setAdapter(stageOfGrowthArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StageOfGrowth sog = stageOfGrowthArrayAdapter.getItem(position);
                // A chosen stage stores both its id and description on the sample and makes the
                // variety row fully opaque.
                Application.getCurrentSample().setStageOfGrowthID(sog.getId());
                Application.getCurrentSample().setStageOfGrowth(sog.getDescription());
                layoutVariety.setAlpha(1);
                textGrowthStage.setText(sog.getDescription());
                dialog.dismiss();

            }
        });
        layoutGrowthStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when a crop is set and that crop has at least one stage.
                if (Application.getCurrentSample().getCropName() != null && !Application.getCurrentSample().getCropName().isEmpty() &&
                        sogList.size() > 0) {
                    dialog.show();
                }
            }
        });

        if (sogList.size() > 0) {
            layoutGrowthStage.setAlpha(1);
        }
    }

    /**
     * Text fields take the saved values as they are, while the stage, crop and variety labels keep
     * their layout text unless the saved value is non-empty.
     */
    private void initializeFields() {
        textAdditionalInformation.setText(Application.getCurrentSample().getAdditionalInformation());
        textSampleDescription.setText(Application.getCurrentSample().getSampleDescription());
        if (Application.getCurrentSample().getStageOfGrowth() != null && !Application.getCurrentSample().getStageOfGrowth().isEmpty()) {
            textGrowthStage.setText(Application.getCurrentSample().getStageOfGrowth());
        }
        if (Application.getCurrentSample().getCropName() != null && !Application.getCurrentSample().getCropName().isEmpty()) {
            textCrop.setText(Application.getCurrentSample().getCropName());
        }
        if (Application.getCurrentSample().getVariety() != null && !Application.getCurrentSample().getVariety().isEmpty()) {
            textVariety.setText(Application.getCurrentSample().getVariety());
        }
        // Boolean.TRUE.equals treats a null flag as unchecked without unboxing.
        checkboxSoilSample.setChecked(Boolean.TRUE.equals(Application.getCurrentSample().getIsSoliSampleIncluded()));
        if(Application.getCurrentSample().getFiftyPctEmergenceDate() != null) {
            // Restored dates use zero-padded MM/dd/yyyy, while a fresh pick shows the unpadded
            // month/day/year form.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            textFieldDate.setText("50% emergence date: " +
                    format.format(Application.getCurrentSample().getFiftyPctEmergenceDate()));
        }

    }

    /**
     * Next first writes the notes, description, soil flag and any picked date into the sample,
     * then validates, so those values are kept even when validation stops navigation.
     */
    private void setupNextButton() {
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.getCurrentSample().setAdditionalInformation(textAdditionalInformation.getText().toString());
                Application.getCurrentSample().setSampleDescription(textSampleDescription.getText().toString());
                Application.getCurrentSample().setIsSoliSampleIncluded(checkboxSoilSample.isChecked());
                // Only a date picked here replaces the one the sample has (from its field).
                if (fiftyPctEmergenceDate != null) {
                    Application.getCurrentSample().setFiftyPctEmergenceDate(fiftyPctEmergenceDate);
                }
                Sample sample = Application.getCurrentSample();
                // A crop is always required; a stage is required only when the crop has stages in
                // the local list, otherwise the tests screen opens without one.
                if (sample.getCropName() == null || sample.getCropName().isEmpty()) {
                    Toast.makeText(getContext(), "Crop Name is required.", Toast.LENGTH_LONG).show();
                } else if (sample.getStageOfGrowth() == null) {
                    List<StageOfGrowth> stagesOfGrowth = apiManager.allStageOfGrowthByCropName(Application.getCurrentSample().getCropName());
                    if (stagesOfGrowth.size() > 0) {
                        Toast.makeText(getContext(), "Growth Stage is required.", Toast.LENGTH_LONG).show();
                    } else {
                        mainActivity.replaceFragment(new TestsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, TestsFragment.TESTS);
                    }
                } else {
                    mainActivity.replaceFragment(new TestsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, TestsFragment.TESTS);
                }

            }
        });
    }

    /**
     * Compresses to JPEG at quality 100 and encodes with Base64 DEFAULT flags, which break the
     * text into lines; decodeBase64 reverses both steps.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        return imageEncoded;
    }

    public static Bitmap decodeBase64(String input) {
        // decodeByteArray returns null when the bytes are not a decodable image.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Holder whose item view is the ImageView itself, as created in onCreateViewHolder, so the
     * cast always holds.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the photo request codes are handled here; other codes go to the base class.
        if (requestCode == REQUEST_TAKE_PHOTO ||
                requestCode == REQUEST_EDIT_PHOTO_1 ||
                requestCode == REQUEST_EDIT_PHOTO_2
                ) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // With the first result granted the whole check runs again, so a second missing
                // permission triggers its own request before the camera opens; grantResults has
                // one entry because each round requests one permission.
                dispatchTakePictureIntent(requestCode);

            } else {

                Toast.makeText(getContext(), "Permission has not been granted, cannot take photos.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
