/*
 * Lets the user pick a profile photo from the gallery or camera, crop it to a square and upload
 * it. Tapping the image goes through a runtime permission check on Android M and later, then a
 * chooser dialog. Results return through onActivityResult, where gallery and camera images go to
 * UCrop and the cropped file's URI is kept in photoUri. The add button uploads that URI, stores
 * the returned photo value on GlobalData.me, saves the user as JSON in preferences and then leaves
 * through onClickClose. The isAuthProcess flag from the launching intent decides both the first
 * display and where closing goes.
 */
package com.dalvivio.app.views.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.eventbus.SetUserProfileEvent
import com.dalvivio.app.utils.PermissionUtil
import com.dalvivio.app.utils.StorageUtil
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.android.synthetic.main.activity_add_photo.*
import org.greenrobot.eventbus.EventBus

class AddPhotoActivity : BaseActivity() {

    /**
     * Created in onCreate, and it must be set before any click reaches checkPermission.
     */
    private lateinit var permissionUtil: PermissionUtil
    /**
     * URI of the last successful crop. It is null until a crop succeeds and again after a failed
     * one, and onClickAddPhoto refuses to upload while it is null.
     */
    private var photoUri: Uri? = null
    /**
     * Read from the intent extra, and false when the bundle or extra is absent. True means no
     * current photo is loaded, Skip stays visible, and closing opens MainActivity.
     */
    private var isAuthProcess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_photo)

        permissionUtil = PermissionUtil(this)

        val bundle = intent.extras
        if (bundle != null) {
            isAuthProcess = bundle.getBoolean("isAuthProcess")
        }

        // The width is only known after layout, so a one-shot global layout listener sets the
        // height equal to the measured width to make the image square.
        photoImageView.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    @SuppressLint("ObsoleteSdkInt")
                    @Suppress("DEPRECATION")
                    override fun onGlobalLayout() {
                        // The listener removes itself first so that the layoutParams change below,
                        // which starts another layout pass, does not run it again. Below Jelly
                        // Bean only the older method name exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            photoImageView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        } else {
                            photoImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }

                        val picWidth = photoImageView.measuredWidth
                        val layoutParams = photoImageView.layoutParams
                        layoutParams.width = picWidth
                        layoutParams.height = picWidth
                        photoImageView.layoutParams = layoutParams
                    }
                })

        // Outside the auth process the existing photo is shown. GlobalData.me and its photo must
        // be non-null here or the !! throws.
        if (!isAuthProcess) {
            photoImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            Picasso
                    .get()
                    .load(GlobalData.me?.photo?.takeIf { it.isNotEmpty() })
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .into(photoImageView)

            // INVISIBLE rather than GONE keeps the button's space in the layout.
            skipButton.visibility = View.INVISIBLE
        }

        photoImageView.setOnClickListener {
            onClickPhotoImageView()
        }

        skipButton.setOnClickListener {
            onClickClose()
        }

        closeImageView.setOnClickListener {
            onClickClose()
        }

        addPhotoButton.setOnClickListener {
            onClickAddPhoto()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int,
                                                   permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the request was interrupted, so nothing happens.
        if (grantResults.isEmpty()) return

        // Only the first entry of grantResults decides whether the chooser opens.
        val isPermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            PermissionUtil.PERMISSION_REQUEST_CODE -> if (isPermitted) {
                selectPhoto()
            } else {
                showMessage("Until grant the permission, we cannot use this function!")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results, including a cancelled crop, are ignored, so photoUri keeps
        // its previous value.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // photo picked from the gallery
                12 -> cropImage(data!!.data)
                // photo taken with the camera
                11 -> showCrop()
                // A null UCrop output clears photoUri so an older crop is not uploaded.
                // Exceptions, such as one from a null data intent, are only printed.
                UCrop.REQUEST_CROP -> try {
                    val resultUri = UCrop.getOutput(data!!)
                    if (resultUri != null) {
                        photoImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        photoImageView.setImageURI(resultUri)
                        photoUri = resultUri
                    } else {
                        photoUri = null
                        showMessage("Cannot retrieve cropped image")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Before M, permissions are granted at install, so the chooser opens directly.
     */
    private fun onClickPhotoImageView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            selectPhoto()
        } else {
            checkPermission()
        }
    }

    /**
     * Also the success path after an upload. Both branches finish this screen.
     */
    private fun onClickClose() {
        if (isAuthProcess) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            EventBus.getDefault().post(SetUserProfileEvent())
        }

        finish()
    }

    private fun onClickAddPhoto() {
        if (photoUri == null) {
            showMessage("Please select your photo!")
        } else {
            // The dialog is closed by onSuccess, by showMessage on a string failure, or by
            // showBlockAlert on a numeric failure.
            showProgressDialog("Uploading ...")
            WebServiceAPI.addUserPhoto(GlobalData.me?.id!!, photoUri!!, object : ResponseCallback<String> {
                override fun onSuccess(data: String) {
                    hideProgressDialog()

                    // The returned string replaces the cached photo value. The whole user object
                    // is then serialized with Gson and saved under the "user" key.
                    GlobalData.me?.photo = data

                    App.preference.put("user", Gson().toJson(GlobalData.me))

                    onClickClose()
                }

                override fun onFailure(error: String) {
                    showMessage(error)
                }

                // A numeric failure is treated as a blocked account, and showBlockAlert ends the
                // app.
                override fun onFailure(error: Int) {
                    showBlockAlert()
                }
            })
        }
    }

    private fun checkPermission() {
        val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Requests permissions only when checkPermissions reports false. The answer arrives later
        // in onRequestPermissionsResult, which then opens the chooser.
        if (!permissionUtil.checkPermissions(permissions)) {
            permissionUtil.requestPermissions(permissions)
        } else {
            selectPhoto()
        }
    }

    private fun selectPhoto() {
        // Index 0 opens the gallery picker (request 12), and any other choice starts the camera
        // (request 11). Cancel closes the dialog with no action.
        AlertDialog.Builder(this)
                .setTitle("Select Photo")
                .setItems(arrayOf<CharSequence>("Upload Photo", "Take Photo")) { _, which ->
                    if (which == 0) {
                        val photoPickerIntent = Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        photoPickerIntent.type = "image/*"
                        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.app_name)), 12)
                    } else {
                        showCamera()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    private fun showCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes to a fixed photo.jpg in the cache directory, replacing any earlier
        // capture. showCrop reads the same path back.
        val image = File(StorageUtil.getAppExternalDataDirectoryFileForCache(), "/photo.jpg")

        // The authority is packageName plus ".provider", so it must match the FileProvider the app
        // declares.
        val uri = FileProvider.getUriForFile(this,
                packageName + ".provider", image)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, 11)
    }

    private fun showCrop() {
        // The camera result carries no data, so the image is found at the fixed path used in
        // showCamera.
        val uri = Uri.fromFile(File(StorageUtil.getAppExternalDataDirectoryFileForCache(), "/photo.jpg"))
        if (uri != null) {
            cropImage(uri)
        }
    }

    private fun cropImage(uri: Uri) {
        // Every crop writes to avatar.jpg, replacing the previous one. The 1:1 ratio, with
        // free-style crop off, keeps the result square to match the square image view.
        val destination = Uri.fromFile(File(StorageUtil.getAppExternalDataDirectoryFileForCache(), "/avatar.jpg"))
        val uCrop = UCrop.of(uri, destination)
                .withAspectRatio(1f, 1f)

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        // JPEG quality 70 on UCrop's 0 to 100 scale.
        options.setCompressionQuality(70)
        options.setHideBottomControls(false)
        options.setFreeStyleCropEnabled(false)
        // The result comes back to onActivityResult under UCrop.REQUEST_CROP.
        uCrop.withOptions(options)
                .start(this)
    }
}
