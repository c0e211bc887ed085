/*
 * Serves moon phase pictures from the app's assets through a content URI whose second path segment
 * is the phase number and whose third is "1" for a picture turned 180 degrees. query answers with
 * a one-row cursor of image metadata built from the URI. openFile decodes the asset, turns it if
 * asked, writes it as PNG to a temporary file in a private directory and hands back a read-only
 * descriptor to it. insert, update and delete change nothing.
 */
package com.dorvovex.moon.phases;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Provides moon phase images
 */
@SuppressLint("NewApi")
public class ImageProvider extends ContentProvider {
   public static final Uri CONTENT_URI = Uri.parse("content://com.dorvovex.moon.phases.ImageProvider");

   private AssetManager mAssetManager;

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public String getType(Uri uri) {
      return "image/png";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public boolean onCreate() {
      mAssetManager = getContext().getAssets();
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Metadata by column name; any requested column missing here is returned as an empty string.
      LinkedHashMap<String, String> hash = new LinkedHashMap<String, String>();

      String nameParam = uri.getQueryParameter("name");
      // Path segment 1 must be a number, or parsing throws; the URI's name query parameter becomes
      // both display name and title.
      int phaseId = Integer.valueOf(uri.getPathSegments().get(1));

      hash.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, nameParam);
      hash.put(MediaStore.Images.ImageColumns.TITLE, nameParam);
      hash.put(MediaStore.Images.ImageColumns._ID, String.valueOf(phaseId));
      hash.put(MediaStore.Images.ImageColumns.DATA, uri.toString());
      hash.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

      // Used when projection is null; TITLE is left out of it, so it only appears when asked for
      // by name.
      String defaultProjection[] = {MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                    MediaStore.Images.ImageColumns._ID,
                                    MediaStore.Images.ImageColumns.DATA,
                                    MediaStore.Images.ImageColumns.MIME_TYPE};
      String outProjections[] = new String[(projection == null ? defaultProjection : projection).length];
      String outValues[] = new String[(projection == null ? defaultProjection : projection).length];
      int count = 0;
      for (String column : (projection == null ? defaultProjection : projection)) {
         String value = hash.get(column);
         if (value == null) value = "";
         outProjections[count] = column;
         outValues[count] = value;
         count++;
      }

      // Column names and the single row keep the requested order: a projection of _id and size
      // gives the phase number and an empty string.
      MatrixCursor cursor = new MatrixCursor(outProjections);
      cursor.addRow(outValues);
      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) {
      List<String> pathSegments = uri.getPathSegments();
      // Both segments must exist; any third segment other than "1" leaves the picture unturned.
      // The mode argument is not consulted, and the descriptor is always read-only.
      int phaseId = Integer.valueOf(pathSegments.get(1));
      boolean rotate = false;
      if (pathSegments.get(2).equals("1")) {
         rotate = true;
      }

      Bitmap bitmap;
      try {
         InputStream s = mAssetManager.open("animation/moon_" + phaseId + ".png");
         bitmap = BitmapFactory.decodeStream(s);
         s.close();
      } catch (Exception ex) {
         // A missing or unreadable asset yields null rather than an exception.
         return null;
      }

      if (rotate) { // rotate 180 degrees
         Matrix mat = new Matrix();
         float midHeight = bitmap.getHeight() / 2f;
         float midWidth = bitmap.getWidth() / 2f;
         // Turning about the centre keeps the picture within its own bounds at the same size.
         mat.postRotate(180, midWidth, midHeight);
         bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
      }

      Random r = new Random();
      // A number from 0 to 999, added to the temp file prefix along with the phase number.
      int randomInt = (int)(r.nextDouble()*1000d);

      File tmpImg = null;
      ParcelFileDescriptor result = null;
      try {
         tmpImg = File.createTempFile("imgprov."+phaseId+"."+randomInt, ".png", getContext().getDir("img_prov", Context.MODE_PRIVATE));

         FileOutputStream out = new FileOutputStream(tmpImg);
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         out.close();
      } catch (IOException ex) {
         // Drops a partly written file so a failed request leaves nothing behind in img_prov.
         if (tmpImg != null) {
            tmpImg.delete();
         }
         return null;
      }

      try {
         result = ParcelFileDescriptor.open(tmpImg, ParcelFileDescriptor.MODE_READ_ONLY);
         // The open descriptor still reads the file once its name is gone.
         tmpImg.delete();
      } catch (FileNotFoundException ex) {
         if (tmpImg != null) {
            tmpImg.delete();
         }
      }

      return result;
   }
}
