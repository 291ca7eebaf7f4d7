/*
 * Launcher screen with two buttons. One asks any app for an image with ACTION_GET_CONTENT; the
 * other asks a camera app to write a new shot to a file handed over through FileProvider.
 * onActivityResult tells the two apart by request code. The camera's photo is found through
 * mCameraPath, remembered before the camera starts, and a picked image is copied to a cache file.
 * Either way openEditor starts MainActivity with an absolute file path.
 */
package com.talrirel.facetuneeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The launcher: picks a photo from the gallery or takes one with the camera, then opens the
 * editor with its path.
 */
public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * Set in onClick just before the camera starts, and read back only when its result arrives.
     */
    private String mCameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViewById(R.id.mGallery).setOnClickListener(this);
        findViewById(R.id.mCamera).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mGallery: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
                break;
            }
            case R.id.mCamera: {
                // The shot goes into the app's external Pictures folder; the editor deletes it
                // once loaded.
                String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + name + ".jpg");
                mCameraPath = photo.getAbsolutePath();
                // The authority has to match a FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Lets the camera app write through the content uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or shot opens nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera writes to EXTRA_OUTPUT, so data is not read here; the image is already in the
        // file.
        if (requestCode == REQUEST_CAMERA) {
            openEditor(mCameraPath);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The picked image is copied into the cache folder, so the editor reads a plain file.
            File copy = new File(getCacheDir(), "picked.jpg");
            // FileOutputStream truncates picked.jpg, so each pick replaces the last copy;
            // try-with-resources closes both streams, also on failure.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream; a 20000-byte image is copied as 8192,
                // 8192 and 3616 bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                Log.d("My", "Error (copy picked image): " + e.getMessage());
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            openEditor(copy.getAbsolutePath());
        }
    }

    private void openEditor(String path) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);
    }
}
