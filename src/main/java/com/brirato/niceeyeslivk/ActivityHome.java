/*
 * Runs the app's home screen. It lists feature cards and ad cards, and sends each choice through a
 * runtime permission check to either the live camera screen or a picker with three image sources:
 * gallery, camera and bundled samples. Every image source writes into one shared working file,
 * imageFile, which is deleted before each new import. The flow then opens eye locating or the
 * photo editor with that file's path. createWorkingFile must run before any download or capture
 * because those paths dereference imageFile. The progress dialog is static, so it is shared by
 * every instance of the activity. onCreate also checks the install source, logs Play services and
 * CPU diagnostics, and accepts images shared from other apps.
 */
package com.brirato.niceeyeslivk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.ImageDownloadTask;
import com.brirato.vyslib.LoveAppDialog;
import com.brirato.vyslib.SampleImagePickerDialog;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.Utils;
import com.brirato.vyslib.cards.AdCard;
import com.brirato.vyslib.cards.CardAdapter;
import com.brirato.vyslib.cards.FeatureCard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles three kinds of callback: card clicks from CardAdapter, sample choices from
 * SampleImagePickerDialog, and completion of ImageDownloadTask.
 */
public class ActivityHome extends AdActivityBase implements CardAdapter.OnCardClickListener,
        SampleImagePickerDialog.OnSamplePickedListener, ImageDownloadTask.OnDownloadListener {

    /**
     * Returned by getLogTag so the base class can tag its logging.
     */
    private final String tag = "ActivityHome";
    /**
     * Kept as a field so onStop can dismiss the about dialog if it is still open.
     */
    AlertDialog aboutDialog;
    private CardAdapter cardAdapter;
    /**
     * Shared with cardAdapter. Click callbacks index into this list using the position the adapter
     * reports.
     */
    private List<Object> cardItems;

    /**
     * Used only as the switch selector in onCreate. Because it is final and equal to the case
     * label there, that case is always taken.
     */
    private final int reservedCodeA = 10928;
    /**
     * Feature card ids sit below adCardIdBase, so onCardChosen matches them before it falls back
     * to ad handling.
     */
    private final int liveModeCardId = 9000 + 1;
    private final int photoEditorCardId = 9000 + 2;
    /**
     * Ad card ids are this base plus the ad's array index. For example, id base+2 maps back to
     * adNumber 2 in onCardChosen.
     */
    private final int adCardIdBase = 9000 + 100;
    /**
     * Static, so it outlives one activity instance. onImageDownloaded resets it to null once the
     * download finishes.
     */
    private static ProgressDialog progressDialog;

    /**
     * These final fields have constant initializers, which makes them compile-time constants that
     * can be used as case labels in onRequestPermissionsResult.
     */
    private final int storagePermissionRequestCode = 1100;
    private final int cameraPermissionRequestCode = 1100 + 1;

    /**
     * Request codes passed to startActivityForResult and compared again in onActivityResult.
     */
    private final int galleryRequestCode = 2000;
    private final int cameraRequestCode = 3000;
    /**
     * Passed to the sample picker, which hands it back as the caller argument of onSamplePicked.
     */
    private final int samplePickRequestCode = 4000;
    private final int reservedCodeB = 6000;

    /**
     * Asset folder that holds the sample .jpg files and their matching .pts eye point files.
     */
    private final String sampleFolder = "sampleimages";
    private final String workingFolder = "working";
    /**
     * Every image source overwrites this single file, so only one working image exists at a time.
     */
    private final String workingImageName = "human.jpg";

    /**
     * Stays null until createWorkingFile finds a storage directory.
     */
    private File imageFile = null;
    /**
     * Created lazily on the first love-app menu tap and reused until onPause clears it.
     */
    private LoveAppDialog loveAppFragment = null;

    /**
     * Gives the base class the layout resource for this screen.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected final String getLogTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Close a second instance started from the launcher on top of the existing task */
        if (!isTaskRoot()) {
            // Only launcher starts (MAIN action with LAUNCHER category) are closed here, so share
            // intents still reach the handling below. The early return keeps the rest of onCreate,
            // including the logging and view setup, from running for the duplicate.
            Intent launchIntent = getIntent();
            String launchAction = launchIntent.getAction();
            if (launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && launchAction != null
                    && launchAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        /* Pirate app reduction */
        switch(reservedCodeA) {
            // reservedCodeA holds exactly this label, so this branch runs on every create that
            // gets past the task-root check.
            case 10928:
                // The installer name is looked up only when the utility reports the install source
                // as invalid.
                if( ! Utils.isInstallSourceValid(getApplicationContext()) ) {
                  analytics.logInfo("ActivityHome", "InstallSrc", "Bad");
                  String installSource = Utils.getInstallerPackageName(getApplicationContext());
                  boolean badInstallerFound = false;

                    // A null installer skips the name list. badInstallerFound then stays false,
                    // and the else branch below logs the source as unknown.
                    if( installSource != null ) {
                        final String badInstallNames[] = {
                                "nokia",
                                "baidu",
                                "aptoide",
                                "UCMobile",
                                "com.dragon.android.mobomarket",
                                "com.lenovo.anyshare",
                                "com.estrongs.android.pop",
                                "test",
                                "com.tcl.live",
                                "cn.xender",
                                "com.android.fileexplorer",
                                "indiapp",
                                "com.huawei.appmarket",
                                "com.wandoujia.phoenix2",
                                "me.onemobile.android",
                        };
                        final int badInstallCount = badInstallNames.length;
                        for (int i = 0; i < badInstallCount; i++) {
                            // Both sides are lowercased before the substring test, so an entry
                            // matches anywhere in the name and in any case. For example, an
                            // installer name containing "Test" matches the entry "test". The loop
                            // stops at the first hit.
                            if (installSource.toLowerCase().contains(badInstallNames[i].toLowerCase())) {
                                badInstallerFound = true;
                                break;
                            }
                        }
                    }

                  // show() does not block, so onCreate goes on building the screen underneath. The
                  // dialog's only button finishes the activity.
                  if(badInstallerFound) {
                      analytics.logInfo("ActivityHome", "BadInstallExit", installSource);
                      AlertDialog.Builder builder = new AlertDialog.Builder(this);
                      builder.setMessage(R.string.dialog_msg_illegalinstall).setPositiveButton(R.string.dialog_btn_exitapp,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          finish();
                                          return;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          finish();
                                          break;
                                  }
                              }
                          }
                      );
                    builder.setTitle(R.string.dialog_title_illegalinstall);
                    // Back presses and outside taps cannot close the dialog, so the exit button is
                    // the only way out of it.
                    builder.setCancelable(false);
                    builder.create().show();
                  }
                  else {
                      // The installer was judged invalid but did not match the list. Null and
                      // empty names are logged as "empty" so that they are not recorded as a
                      // missing value.
                      if(installSource == null || installSource.isEmpty())
                          analytics.logInfo("ActivityHome", "BadInstallUnknown", "empty");
                      else
                        analytics.logInfo("ActivityHome", "BadInstallUnknown", installSource);
                  }
                }
                else
                  analytics.logInfo("ActivityHome", "InstallSrc", "Good");
            break;
        }

        /* GPS diagnostic */
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Produces one of three log values: OK, a result the user can resolve, or one they cannot.
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if(result!= ConnectionResult.SUCCESS){
            if(apiAvailability.isUserResolvableError(result))
                analytics.logValue("GPS", "Resolveable");
            else
                analytics.logValue("GPS", "NotResolved");
        } else {
            analytics.logValue("GPS", "OK");
        }

        /* Arch diagnostic */
        try {
            // The property lookup sits in a try block so that an exception, for example a
            // SecurityException, is logged as "Err" instead of ending onCreate.
            String archInfo = System.getProperty("os.arch");
            analytics.logValue("Arch", archInfo);
        } catch(Exception e) {
            analytics.logValue("Arch", "Err");
        }


        /* TOP CONTENT */
        createWorkingFile();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the support action bar explicitly after the toolbar is installed as the action
        // bar.
        getDelegate().getSupportActionBar().show();
        toolbar.setLogo(R.drawable.titlebar_logo);

        /* LOAD NATIVE AD */
        LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.adPlaceHolder);
        // The base class loads the native ad into this placeholder, using the ad unit id from
        // resources.
        loadNativeAd(getString(R.string.google_ads_id_nativeadv_home), adPlaceHolder);

        /* Handle sharing with other apps into this activity */
        Intent shareIntent = getIntent();
        String action = shareIntent.getAction();
        String type = shareIntent.getType();
        // Only ACTION_SEND with an image MIME type is imported. For example, "text/plain" is
        // logged as BadIntentType. downloadImage relies on createWorkingFile above having set
        // imageFile.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                analytics.logInfo("ActivityHome", "AppInput", "OtherApp");
                // The shared image arrives as a Uri in EXTRA_STREAM. If it is missing, the error
                // is logged and no import starts.
                Uri sentImageUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (sentImageUri != null) {
                    downloadImage(sentImageUri);
                }
                else {
                    analytics.logError("ActivityHome", "SentImage_NullImURI", 0);
                }
            } else {
                analytics.logErrorDetail("ActivityHome", "BadIntentType", type);
            }
        }

        /* Populate cards */
        createCardItems();
        // createCardItems just rebuilt cardItems, and the adapter keeps that list. It must
        // therefore run before the adapter is created.
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.cardList);
        // If the layout has no card list, cardAdapter stays null and no cards are shown.
        if(recyclerView != null){
            // Allowed because the list's own size does not depend on its contents. This lets
            // RecyclerView skip relayout when items change.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            cardAdapter = new CardAdapter(cardItems, this);
            recyclerView.setAdapter(cardAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two handled items return true to consume the tap. Every other item is logged and
        // passed to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_hate: {
                analytics.logEvent("ActivityHome", "MenuItem", "HateApp");
                // Builds the about dialog from the dialog_profile layout. The title comes from
                // about_title.
                String title=getResources().getString(R.string.about_title);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Inflate and set the layout for the dialog
                View dialogView = View.inflate(this, R.layout.dialog_profile, null);
                builder.setView(dialogView);

                builder.setTitle(title);
                aboutDialog = builder.create();

                // AlertDialog installs its custom view only when it is shown, so show() has to
                // come before the findViewById calls below. Called earlier, they would return
                // null.
                aboutDialog.show();

                //Content
                TextView textMain = (TextView)aboutDialog.findViewById(R.id.textmain);
                textMain.setText(R.string.about_main);
                ImageView image = (ImageView)aboutDialog.findViewById(R.id.image);
                image.setImageResource(R.drawable.profile);
                TextView textContact = (TextView)aboutDialog.findViewById(R.id.textcontact);
                textContact.setText(R.string.about_contact);

                Button btnEmail = (Button)aboutDialog.findViewById(R.id.btnEmail);
                btnEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String emailAddress = getString(R.string.email_address);
                        String appName = getString(getApplicationInfo().labelRes);
                        String emailSub = getString(R.string.email_subject);
                        // The subject starts with the app's label from the manifest. For example,
                        // a label "App" and a subject string "Feedback" give "App Feedback".
                        String emailSubject = appName + " " + emailSub;
                        String emailMsg = getString(R.string.email_msg);
                        // Appends manufacturer, model, SDK level and app version to the message
                        // body so the recipient knows the sender's device.
                        String deviceInfo = "Information about my device:\n"
                              + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                              + "OS Version: " + Build.VERSION.SDK_INT + "\n"
                                + "App Version: " + Utils.getAppVersion(ActivityHome.this) + "\n";
                        emailMsg += deviceInfo;
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_SEND);
                            viewIntent.setType("plain/text");
                            // First checks that some activity can handle the send intent. Even
                            // then, the chooser launch is wrapped in a catch for
                            // ActivityNotFoundException.
                            if (Utils.isIntentAvailable(viewIntent, ActivityHome.this)) {
                                if (emailAddress != null) {
                                    String[] recipients = {emailAddress};
                                    viewIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                }
                                if (emailSubject != null) {
                                    viewIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                }
                                if (emailMsg != null) {
                                    viewIntent.putExtra(Intent.EXTRA_TEXT, emailMsg);
                                }
                                String chooseEmailClientText = getString(R.string.dialog_title_chooseemailclient);
                                startActivity(Intent.createChooser(viewIntent, chooseEmailClientText));
                            } else {
                                analytics.logError("ActivityHome", "NoEmailIntent", 0);
                                Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_emailintent));
                            }
                        } catch (ActivityNotFoundException ex) {
                            analytics.logError("ActivityHome", "EmailSendEx", 0);
                        }
                    }
                });

                Button btnClose = (Button)aboutDialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    // Dismissing keeps the reference, so the dismiss in onStop can run again on an
                    // already closed dialog.
                    aboutDialog.dismiss();
                }
                });

                return true;
            }
            case R.id.action_love: {
                analytics.logEvent("ActivityHome", "MenuItem", "LoveApp");
                // Reuses the cached fragment, so repeated taps before onPause add the same
                // instance again.
                if(loveAppFragment == null)
                loveAppFragment = LoveAppDialog.newInstance(ActivityHome.this);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(loveAppFragment, "fragment_loveapp");
                // Allows the commit after onSaveInstanceState without an IllegalStateException.
                // The dialog may then be missing after a state restore.
                fragmentTransaction.commitAllowingStateLoss();
                return true;
            }
            default:
                analytics.logEvent("ActivityHome", "MenuItem", "Other");
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first so the base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: a RESULT_OK with data copies the chosen Uri into the working file. A
        // cancel is silent, and any other code is only logged.
        if(requestCode == galleryRequestCode) {
            if(resultCode == RESULT_OK && data != null) {
                Uri selectedImageUri = data.getData();
                downloadImage(selectedImageUri);
            }
            else {
                if (resultCode != RESULT_CANCELED) {
                    analytics.logError("ActivityHome", "GalleryIntentBadResultCode", 0);
                }
            }
        }

        // The camera app wrote straight to imageFile through EXTRA_OUTPUT, so the returned intent
        // is not read and only the file's existence is checked.
        if(requestCode == cameraRequestCode) {
            if(resultCode == RESULT_OK) {
                // imageFile can be null here if the storage directory was not available when the
                // activity was created, so the path is rebuilt before use.
                if(imageFile == null) {
                    analytics.logError("ActivityHome", "CameraIntent_NullImPath", 0);
                    createWorkingFile();
                }

                if (imageFile.exists()) {
                    openLocateEyes();
                } else {
                    analytics.logErrorDetail("ActivityHome", "CameraIntent_FileNotExist", imageFile.getAbsolutePath());
                    Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
                }
            }
            else {
                // Failure codes other than cancel are logged and also shown to the user, unlike
                // the gallery branch.
                if (resultCode != RESULT_CANCELED) {
                    analytics.logError("ActivityHome", "CameraIntent_BadResultCode", 0);
                    Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture));
                }
            }
        }
    }

    /**
     * Deletes the previous working image first, so a failed copy cannot leave an old image that
     * looks like the new one. The task copies the Uri to imageFile's path and reports back through
     * onImageDownloaded. imageFile must be non-null.
     */
    private void downloadImage(Uri uri) {
        deleteWorkingImage();

        // No progress dialog is shown once the activity is finishing, because a dialog cannot
        // attach to a finishing window.
        if(!isFinishing())
            showProgressDialog();
        // The activity is passed both as the context and as the OnDownloadListener that receives
        // the result.
        ImageDownloadTask downloadTask = new ImageDownloadTask(ActivityHome.this, uri, imageFile.getAbsolutePath(), ActivityHome.this);
        downloadTask.execute();
    }

    @Override
    public final void onImageDownloaded(int result, Uri srcUri, String imPath) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch(IllegalArgumentException e) {
            analytics.logError("ActivityHome", "DismissDownloadDialog_IAEx", 0);
        }catch (Exception e) {
            analytics.logError("ActivityHome", "DismissDownloadDialog_Ex", 0);
        } finally{
            progressDialog = null;
        }

        // Any nonzero result logs the code and the "source#path" pair, deletes the partial file,
        // and tells the user the download failed.
        if(result == 0) {
            openLocateEyes();
        } else {
            analytics.logError("ActivityHome", "DownloadImage", result);
            analytics.logErrorDetail("ActivityHome", "DownloadImage", srcUri + "#" + imPath);
            File f = new File(imPath);
            if(f.exists())
                f.delete();
            Utils.showMessage(getString(R.string.faileddownload), 2, this);
        }
    }

    @Override
    public final void onOtherCardClicked(int index) {

    }

    @Override
    public final void onFeatureCardClicked(int index) {
        // The index is a position in cardItems, and the card at that position must be a
        // FeatureCard for the cast to succeed. The action is chosen by the card's stored id, not
        // by its position, because ad cards before it may have been skipped.
        int cardId = ((FeatureCard)cardItems.get(index)).cardId;
        onCardChosen(cardId);
    }

    @Override
    public final void onAdCardClicked(int index) {
        int cardId = ((AdCard)cardItems.get(index)).cardId;
        onCardChosen(cardId);
    }

    /**
     * Routes a card id to its flow. The photo editor id goes to the photo permission check and
     * then the image source dialog. The live id goes to the live permission check and then
     * ActivityLive. Any other id is an ad id. For example, adCardIdBase+1 gives adNumber 1 and a
     * download dialog for the second app.
     */
    private void onCardChosen(int cardId) {
        if(cardId == photoEditorCardId) {
            analytics.logEvent("ActivityHome", "ChosenCard", "PhotoEditor");
            checkPhotoPermissions(); //goes to show image source dialog
        }
        else if(cardId == liveModeCardId) {
            analytics.logEvent("ActivityHome", "ChosenCard", "LiveMode");
            checkLivePermissions(); //goes to start live activity
        }
        else {
            int adNumber = cardId - adCardIdBase;
            analytics.logEvent("ActivityHome", "ChosenCard", "Ad" + adNumber);
            // The bounds check skips ids that do not map into the app arrays held by the base
            // class. A feature id would give a negative adNumber here.
            if(adNumber >= 0  &&  adNumber < appNameIds.length)
                showDownloadDialog(getString(appNameIds[adNumber]), getString(appUrlIds[adNumber]), appIconIds[adNumber]);
        }
    }

    /**
     * Rebuilds the list from scratch. It always holds the two feature cards first, followed by one
     * ad card for each advertised app that is not installed.
     */
    private void createCardItems() {
        cardItems = new ArrayList<>();

        cardItems.add(new FeatureCard(getString(R.string.card_title_photomode),
                getString(R.string.card_desc_photomode), getString(R.string.card_action_free), R.drawable.card_photoeditor, photoEditorCardId));
        cardItems.add(new FeatureCard(getString(R.string.card_title_livemode),
                getString(R.string.card_desc_livemode), getString(R.string.card_action_free), R.drawable.card_livemode, liveModeCardId));
        String actionType = getString(R.string.card_action_adverts);
        // Ad cards only for apps that are not installed yet
        for(int i=0; i<appUrlIds.length; i++) {
          // Ad card i gets id adCardIdBase + i, even when earlier ads were skipped. This keeps the
          // id tied to the array index used in onCardChosen. appUrlIds, appNameIds, appDescIds and
          // adImageIds must have the same length.
          if(!Utils.isAppInstalled(getString(appUrlIds[i]), ActivityHome.this))
              cardItems.add(new AdCard(getString(appNameIds[i]), getString(appDescIds[i]), actionType, adImageIds[i], adCardIdBase + i));
        }
    }

    /**
     * Handles the three entries of the photo_source array by position: 0 gallery, 1 camera, 2
     * samples. The array's order must match these indexes.
     */
    private void showImageSourceDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_imagesource_title)
                .setItems(R.array.photo_source, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The gallery pick comes back to onActivityResult under
                        // galleryRequestCode.
                        if(which == 0) {
                            //Open gallery intent
                            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            galleryIntent.setType("image/*");
                            if (Utils.isIntentAvailable(galleryIntent, ActivityHome.this)) {
                                try {
                                    String chooserText = getString(R.string.dialog_title_choosegallery);
                                    Intent chooser = Intent.createChooser(galleryIntent, chooserText);
                                    startActivityForResult(chooser, galleryRequestCode);
                                } catch (ActivityNotFoundException ex) {
                                    analytics.logError("ActivityHome", "GalleryIntentEx", 0);
                                    Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_gallery));
                                }
                            }
                            else {
                                analytics.logError("ActivityHome", "NoGalleryIntent", 0);
                                Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_gallery));
                            }
                        }
                        if(which == 1) {
                            //Upload by capture camera
                            deleteWorkingImage(); //so the previous image is not loaded again
                            Uri imUri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                imUri = FileProvider.getUriForFile(ActivityHome.this, "com.brirato.niceeyeslivk.provider", imageFile);
                            } else {
                                imUri = Uri.fromFile(imageFile);
                            }
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT tells the camera app to save the full-size image at
                            // imUri, which is the working file.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imUri);
                            if (Utils.isIntentAvailable(takePictureIntent, ActivityHome.this)) {
                                startActivityForResult(takePictureIntent, cameraRequestCode);
                            }
                            else
                            {
                                analytics.logError("ActivityHome", "NoCameraIntent", 0);
                                Utils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_camera));
                            }
                        }
                        if(which == 2) {
                            //Choose from sample images

                            String[] sampleFiles = AssetUtils.listAssets(sampleFolder, ".jpg", ActivityHome.this);
                            // An empty or null asset list is only logged. The picker dialog is
                            // still opened with it.
                            if(sampleFiles == null || sampleFiles.length <= 0) {
                                analytics.logError("ActivityHome", "NoSampleImagesOnShow", 0);
                            }
                            // The new instance is stored in samplePicker so onPause and
                            // onSamplePicked can dismiss it.
                            samplePicker = SampleImagePickerDialog.newInstance(ActivityHome.this, sampleFiles, getString(R.string.dialog_title_samples), samplePickRequestCode);

                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            if (!samplePicker.isAdded()) {
                                fragmentTransaction.add(samplePicker, "fragment_sampleimpick");
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener(){
                    // The cancel button does nothing besides the builder's default dismissal.
                    public void onClick(DialogInterface dialog, int userId) {
                    }
                });

// Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Only builds the File path and does not create the file on disk. If the directory is
     * unavailable, imageFile keeps its previous value, which is null on the first call.
     */
    private void createWorkingFile() {
        //Get the working directory
        File workingDir = StorageUtils.getStorageDir(workingFolder, ActivityHome.this);
        if(workingDir == null) {
            analytics.logError("ActivityHome", "GetStorageWorkingDirIsNull", 0);
            return;
        }

        imageFile = new File(workingDir, workingImageName);
    }

    /**
     * A failed delete is only logged. The next writer overwrites the same path anyway.
     */
    private void deleteWorkingImage() {
        if(imageFile != null && imageFile.exists()) {
            if (!imageFile.delete()) {
                analytics.logErrorDetail("ActivityHome", "DeleteWorkingImFail", imageFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        //Every requested permission has to be granted
        // Every entry must be granted for either flow to continue. An empty result array, from an
        // interrupted request, counts as not granted.
        boolean permissionsValid = grantResults != null && grantResults.length > 0;
        // For example, results of [GRANTED, DENIED] leave permissionsValid false, so neither flow
        // continues and a snackbar is shown.
        if(grantResults != null) {
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsValid = false;
                }
            }
        }

        if(!permissionsValid) {
            // Both the photo flow and the live flow show this same message when a permission is
            // refused.
            Utils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission));
            return;
        }

        // The request code decides which flow continues once all permissions are granted.
        switch (requestCode) {
            case storagePermissionRequestCode: {
                showImageSourceDialog();
                break;
            }
            case cameraPermissionRequestCode: {
                startLiveActivity();
                break;
            }
        }
    }

    /**
     * The live screen needs both camera and microphone access.
     */
    private final String[] livePermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private void checkLivePermissions() {
        // Below Android M, permissions are granted at install time, so the live screen opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsPermission = false;
            String rationalePermission = livePermissions[0];
            // Stops at the first permission that is not granted. That permission's rationale is
            // the one checked. For example, if camera is granted but audio is not, RECORD_AUDIO is
            // checked.
            for(String s : livePermissions) {
                if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    needsPermission = true;
                    rationalePermission = s;
                    break;
                }
            }
            if(needsPermission) {
                // The explanation is shown, but the request below is issued right away anyway,
                // whether or not it was shown.
                if (shouldShowRequestPermissionRationale(rationalePermission)) {
                    // Explain to the user why the permission is needed
                    Utils.showMessage(getString(R.string.needwritepermission2_camera), 2, ActivityHome.this);
                }
                // Requests the whole array, including permissions already granted. The answer
                // arrives in onRequestPermissionsResult under cameraPermissionRequestCode.
                requestPermissions(livePermissions, cameraPermissionRequestCode);
                return;
            }
        }
        startLiveActivity();
    }

    /**
     * The photo flow needs camera access for capture and write access to external storage for the
     * working file.
     */
    private final String[] storagePermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Follows the same first-missing-permission pattern as checkLivePermissions, but ends in the
     * image source dialog.
     */
    private void checkPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsPermission = false;
            String rationalePermission = storagePermissions[0];
            for(String s : storagePermissions) {
                if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    needsPermission = true;
                    rationalePermission = s;
                    break;
                }
            }
            if(needsPermission) {
                if (shouldShowRequestPermissionRationale(rationalePermission)) {
                    // Explain to the user why the permission is needed
                    Utils.showMessage(getString(R.string.needwritepermission2), 2, ActivityHome.this);
                }
                requestPermissions(storagePermissions, storagePermissionRequestCode);
                return;
            }
        }
        showImageSourceDialog();
    }

    private void startLiveActivity() {
        Intent intent = new Intent(ActivityHome.this, ActivityLive.class);
        startActivity(intent);
    }

    /**
     * A missing file is logged, but ActivityLocateEyes is still started with the absolute path
     * under the "iin_imfile" extra.
     */
    private void openLocateEyes() {
        if(!imageFile.exists()) {
            analytics.logError("ActivityHome", "GoToLocatorImFileMissing", 0);
        }

        String imagePath = imageFile.getAbsolutePath();
        Intent intent = new Intent(ActivityHome.this, ActivityLocateEyes.class);
        intent.putExtra("iin_imfile", imagePath);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Dialog fragments are dismissed with state loss allowed because onSaveInstanceState may
        // follow the pause. loveAppFragment is also cleared so the next menu tap creates a new
        // one, while samplePicker keeps its reference.
        if(loveAppFragment != null) {
            loveAppFragment.dismissAllowingStateLoss();
            loveAppFragment = null;
        }
        if(samplePicker != null) {
            samplePicker.dismissAllowingStateLoss();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // Closes the about dialog whenever the activity stops. Calling dismiss on a dialog that is
        // already closed does nothing.
        if(aboutDialog != null) {
            aboutDialog.dismiss();
        }

        super.onStop();
    }

    private void showProgressDialog() {
        // A new dialog is built only when none is showing. A dialog that is already visible is
        // left as it is.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.dialog_progress_title_getimage));
            progressDialog.setMessage(getString(R.string.dialog_progress_msg_getimage));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user can cancel the dialog, but the download task keeps running and still calls
            // onImageDownloaded.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * Set when the sample source is chosen in showImageSourceDialog. It is dismissed in onPause
     * and after a pick.
     */
    private SampleImagePickerDialog samplePicker;

    @Override
    public final void onSamplePicked(int sampleNumber, int caller) {
        switch (caller) {
            case samplePickRequestCode: {
                String[] sampleFiles = AssetUtils.listAssets(sampleFolder, ".jpg", ActivityHome.this);
                if(sampleFiles == null || sampleFiles.length <= 0) {
                    analytics.logError("ActivityHome", "NoSampleImagesOnSelect", 0);
                    return;
                }
                // sampleNumber indexes the list just fetched, not the array the picker was given.
                String sampleFile = sampleFiles[sampleNumber];

                deleteWorkingImage();

                // Now copy the file to the working dir
                int result = AssetUtils.copyAsset(sampleFile, imageFile.getAbsolutePath(), this);
                if (result == 0) {
                    //Load the matching eye points

                    String ptsFile = sampleFiles[sampleNumber] + ".pts";

                    EyePoints eyePoints = new EyePoints();
                    int loadResult = eyePoints.loadFromAsset(this, ptsFile);
                    // A failed points load is only logged. The editor still starts with whatever
                    // this EyePoints object holds.
                    if (loadResult != 0) {
                        analytics.logError("ActivityHome", "SampleImLoadPtsFail", loadResult);
                    }

                    if (!imageFile.exists()) {
                        analytics.logError("ActivityHome", "SampleImFileMissing", 0);
                    }

                    Intent intent = new Intent(ActivityHome.this, ActivityPhotoEditor.class);
                    intent.putExtra("iin_sample", true);
                    intent.putExtra("iin_imfile", imageFile.getAbsolutePath());
                    // Passing EyePoints through putExtra requires it to be Parcelable or
                    // Serializable.
                    intent.putExtra("iin_eyepts", eyePoints);
                    startActivity(intent);
                } else {
                    analytics.logError("ActivityHome", "SampleImCopyFail", result);
                }
                break;
            }
            default:
                analytics.logError("ActivityHome", "SampleImBadCallerID", 0);
                break;
        }

        // Runs on every path except the early return for an empty asset list, which leaves the
        // picker open.
        if(samplePicker != null) {
            samplePicker.dismissAllowingStateLoss();
        }
    }
}
