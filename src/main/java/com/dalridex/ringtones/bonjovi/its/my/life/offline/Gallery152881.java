/*
 * Shows a grid of photos bundled as assets, opens a detail screen when one is tapped, and offers a
 * long-press menu to set a photo as wallpaper or share it. onCreate sizes square cells from the
 * display and wires a grid layout manager to the adapter. The adapter's view holders send taps
 * back through onPhotoClick and build the context menu, where the group id picks the action and
 * the item id carries the position. Setting a wallpaper may first need the storage write
 * permission, so selectedPosition keeps the position until onRequestPermissionsResult carries on.
 * wallpaperPending links direct WallpaperManager calls to the receiver that shows the success
 * toast.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery152881 extends AndromoActivity
		implements PhotoClickListener {

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;
	/**
	 * Position picked in the context menu, kept so the wallpaper can be set once the permission
	 * result arrives.
	 */
	private int selectedPosition;
	private int pendingIndex = -1;
	/**
	 * Always set to 2 before a request; onRequestPermissionsResult only acts on code 2, so the two
	 * values must stay equal.
	 */
	int permissionRequestCode;
	/**
	 * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
	 * broadcast, or until setStream fails. The chooser path never sets it, so no success toast is
	 * shown there.
	 */
	private boolean wallpaperPending = false;

	@Override
	public final void onPhotoClick(int position) {

		// Resolves the detail activity by name at run time; if the class cannot be found, the tap
		// does nothing. The adapter position goes along as the "index_position" extra.
		try {
			Class<?> clazz = Class.forName("com.dalridex.ringtones.bonjovi.its.my.life.offline.Gallery152881_Content");
			Intent intent = new Intent(this, clazz);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);

			ActivityLauncher.launch(this, intent);

		} catch (ClassNotFoundException e) {
		}

	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

	private static boolean shareEnabled = true;
	/**
	 * Static flags are set once, when the class loads, and are shared with the static nested view
	 * holder, which reads both.
	 */
	private static boolean wallpaperEnabled = !DeviceCheck.isRestricted();

	private int itemSize = 0;
	private int spanCount = 0;
	/**
	 * 1 selects the grid; 0 or any other value selects a vertical list.
	 */
	private int layoutMode = 1;


	/**
	 * -1 means the ad slot has not been fetched yet; onCreate fills it only then.
	 */
	int adSlot = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return this.getString(R.string.Gallery152881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;		// set this to true to handle custom window color
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;		// set to 'false' to disable toolbar
	}

	@Override
	protected boolean isDetailActivity() {
		return false;		// set this to true if activity is a detail activity / has parent
	}

	private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() {
		return helper.isThemeAvailable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Loads the banner into the same container that onCreate also fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, intentFilter);

		
		if (adSlot == -1)
			adSlot = ResourceHelper.getAdSlotId(this);

		this.setToolbarTitle(R.string.Gallery152881_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		if (recyclerView != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			final Display display = wm.getDefaultDisplay();
			final int displayWidth = display.getWidth();
			final int displayHeight = display.getHeight();

			// Each cell starts at a third of the shorter screen side. For 1080x1920: 360 and 640
			// give itemSize 360, spanCount 3, and 3 is not below 3.0, so cells stay 360. For
			// 1920x1080: itemSize 360, 1920/360 truncates to 5, 5 < 5.33 bumps it to 6, and
			// itemSize becomes 1920/6 = 320.
			int sqWidth = displayWidth / 3;
			int sqHeight = displayHeight / 3;

			itemSize = Math.min(sqWidth, sqHeight);
			spanCount = displayWidth / itemSize;

			// Integer division truncates, so comparing with the real quotient rounds the column
			// count up. The cells then shrink to fill the width.
			if (spanCount < (double) displayWidth / itemSize)
				spanCount++;

			itemSize = displayWidth / spanCount;

			boolean fixedSize = true;

			if (fixedSize)
				recyclerView.setHasFixedSize(true);

			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			recyclerView.setLayoutManager(layoutManager);
			// The activity is passed both as the context and as the listener that taps are
			// reported to.
			photoAdapter = new PhotoAdapter(this, itemSize, this);

			switch (layoutMode) {
				case 1:
					int spacing_white_border = 4;
					// Only the grid mode gets the spacing decoration.
					recyclerView.addItemDecoration(new GridSpacingDecoration(this, (float) spacing_white_border));
					break;
				default:
					// no decoration
					break;
			}

			recyclerView.setAdapter(photoAdapter);

		}

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        this.unregisterReceiver(wallpaperReceiver);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id holds the adapter position set in onCreateContextMenu, and the group id
		// selects the action (1 wallpaper, 3 share). -1 is RecyclerView's no-position value, and
		// such items go to the superclass.
		int listPosition = item.getItemId();

		if(listPosition != -1) {

			switch (item.getGroupId()) {

				case 1:	// wallpaper

					// With wallpapers disabled, the break leads to the final return true, so the
					// item counts as handled with no action.
					if(!wallpaperEnabled)
						break;
					else {

						permissionRequestCode = 2;
						selectedPosition = listPosition;

						// If the permission is already granted, the wallpaper is set at once. If a
						// rationale should be shown, a dialog asks first and only its OK button
						// sends the request. Otherwise the request goes out directly, and the
						// answer arrives in onRequestPermissionsResult.
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

								String permissionRequest = getString(R.string.file_save_permission_request);

								DialogInterface.OnClickListener mPermissionClickListener = new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:

												ActivityCompat.requestPermissions(Gallery152881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

												break;
											case DialogInterface.BUTTON_NEGATIVE:
												break;
											default:
												break;
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								AlertDialog alertDialog = builder.setMessage(permissionRequest).setPositiveButton(android.R.string.ok, mPermissionClickListener).setNegativeButton(android.R.string.cancel, mPermissionClickListener).create();

								alertDialog.show();
							} else {
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
							}
						} else {
							setAsWallpaper(selectedPosition);
						}

						// Reports the item as handled even while the permission answer is still
						// pending.
						return true;
					}

				// Group 2 is consumed without any action.
				case 2:
					break;

				case 3:	// share
					if(!shareEnabled)
						break;

					// getShareIntent returns null when the photo path is empty. Then nothing is
					// started, but the item still counts as handled.
					Intent intent = shareEnabled ? getShareIntent(listPosition) : null;

					if(intent != null) {
						this.startActivity(intent);
						return true;
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else
			return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// The grant array can be empty when the request is cancelled, so its length is
				// checked before reading it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsWallpaper(selectedPosition);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Chooses between two routes by platform level: streaming the asset straight into
	 * WallpaperManager, or copying it to public storage and offering a "set as" chooser.
	 */
	private void setAsWallpaper(int listPosition) {

		if(!wallpaperEnabled)
			return;

		// Below Gingerbread, and only when WallpaperSupport.isUnsupported() returns false, the
		// asset stream goes directly to WallpaperManager.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isUnsupported()) {

			String fileName = getPhotoPath(listPosition);
			if (fileName != "") {
				try {

					// Set before setStream so the wallpaper-changed broadcast that follows finds
					// the flag and shows the toast.
					wallpaperPending = true;
					InputStream inputStream = getResources().getAssets().open(fileName);
					WallpaperManager wm = WallpaperManager.getInstance(this);
					wm.setStream(inputStream);
					inputStream.close();

					this.getActivityTitleForAnalytics();

					return;

				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}

		} else {
			if(wallpaperEnabled) {

				String assetPath = getPhotoPath(listPosition);
				if (assetPath != "") {

					Uri assetUri = saveToPictures(listPosition, wallpaperEnabled);

					File file = new File(assetUri.getPath());
					String filePath = file.getAbsolutePath();
					// Looks for an existing MediaStore row with this exact path. If one exists, a
					// content Uri is built from its _ID; if not, and the file exists, a new row is
					// inserted.
					Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);

					Uri externalUri = null;

					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
						externalUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						externalUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null)
						cursor.close();

					if (externalUri != null) {
						// Sends the MediaStore content Uri through ACTION_ATTACH_DATA and grants
						// the handling app read and write access. NEW_TASK is added to the chooser
						// intent.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(externalUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						String setAsLabel = getString(R.string.set_as_chooser_title);

						Intent chooserIntent = Intent.createChooser(intent, setAsLabel);
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						this.getActivityTitleForAnalytics();

						try {
							this.startActivity(chooserIntent);
							return;
						} catch(ActivityNotFoundException e) {
							// nothing can handle the chooser: open the cropper or set the wallpaper directly
							if(WallpaperSupport.canOpenCropper()) {

								WallpaperSupport.openCropper(this);
								return;

							} else {

								try {
									// Last fallback, reached only when neither the chooser nor the
									// cropper is available: stream the asset directly, as on the
									// old-platform route.
									if (assetPath != "") {

										wallpaperPending = true;
										InputStream inputStream = getResources().getAssets().open(assetPath);
										WallpaperManager wm = WallpaperManager.getInstance(this);
										wm.setStream(inputStream);
										inputStream.close();

										this.getActivityTitleForAnalytics();

										return;
									}
								} catch (IOException ex) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								} catch (NullPointerException ex) {
									// ignored
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shares through a content Uri made of the provider authority plus the asset path. An entry
	 * "a.jpg" becomes ".../FileAssetProvider/Gallery152881/gallery_792606_671848_152881/a.jpg", so
	 * the provider must serve asset paths.
	 */
	private Intent getShareIntent(int listPosition) {

        if(shareEnabled) {

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("image/jpeg");

			String fileAssetPath = getPhotoPath(listPosition);
			if (fileAssetPath != "") {

				Uri offerImageUri = Uri.parse("content://com.dalridex.ringtones.bonjovi.its.my.life.offline.provider.FileAssetProvider/" + fileAssetPath);
				shareIntent.putExtra(Intent.EXTRA_STREAM, offerImageUri);

				final Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));

				return chooserIntent;
			}
        }

        return null;
    }

	/**
	 * Reads a different array from the one the adapter shows, indexed by the same position. The
	 * two arrays must therefore line up entry by entry.
	 */
	private String getPhotoPath(int listPosition) {
		String[] fileAssets = this.getResources().getStringArray(R.array.Gallery152881_photo_files);
		if(fileAssets[listPosition] != "") {
			String resultAssetPath = "Gallery152881/gallery_792606_671848_152881/" + fileAssets[listPosition];
			return resultAssetPath;
		}
		return "";
	}

	private Uri saveToPictures(int listPosition, boolean isWallpaper) {

		String srcAssetPath = getPhotoPath(listPosition);
		if(srcAssetPath != "") {

			Uri srcAssetUri = Uri.parse(srcAssetPath);
			if(srcAssetUri != null) {

				String srcFileName = srcAssetUri.getLastPathSegment();
				// The extension keeps its dot: "a.png" gives ".png". For a wallpaper the name
				// becomes "wallpaper.png"; otherwise the source name is kept.
				String srcExtension = srcFileName.substring(srcFileName.lastIndexOf("."));

				String dstFileName = srcFileName;
				String dstExtension = srcExtension;

				if(isWallpaper) {
					if((srcFileName != null) && !"".equals(srcFileName)) {
						dstFileName = "wallpaper";
						dstExtension = srcFileName.substring(srcFileName.lastIndexOf("."));
					} else {
						dstFileName = "wallpaper";
						dstExtension = ".jpg";
					}
				} else {
					if((srcFileName == null) || "".equals(srcFileName)) {
						dstFileName = "image";
						dstExtension = ".jpg";
					}
				}

				File picturesFolder = null;
				// The public-directory call is used from Froyo on; older platforms build the same
				// path by hand under external storage.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
					picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bon Jovi Tone");
				else
					picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bon Jovi Tone");

				if(picturesFolder != null) {

					// Creates the folder along with any missing parent folders.
					if (!picturesFolder.exists())
						picturesFolder.mkdirs();

					File dstFile = null;

					String absolutePath = picturesFolder.getAbsolutePath();
					if (absolutePath != null) {
						absolutePath = uniqueFileUri(absolutePath, dstFileName, dstExtension);
					}

					Uri dstUri = null;

					if (absolutePath != null) {
						dstUri = Uri.parse(absolutePath);
						if (dstUri != null) {
							dstFile = new File(dstUri.getPath());
						}
					}

					if (dstFile != null) {
						try {
							// openFd only works on assets stored uncompressed in the package;
							// otherwise it throws an IOException. That exception is caught here,
							// and the Uri is still returned with no file written.
							copyAsset(this.getResources().getAssets().openFd(srcAssetPath), dstFile);

							// Asks the media scanner to index the new file so gallery apps can
							// find it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					return dstUri;
				}
			}
		}
		return null;
	}

	private static String uniqueFileUri(String dstFolderPath, String dstFileName, String dstFileExtension) {

		String fileName = dstFileName + dstFileExtension;
		File file = new File(dstFolderPath, fileName);
		int index = 0;
		while (file.exists()) {
			index++;
			fileName = dstFileName + index + dstFileExtension;
			file = new File(dstFolderPath, fileName);
		}

		return "file://" + dstFolderPath + File.separator + fileName;
	}

	/**
	 * Copies the asset in 8 KB chunks until read returns -1. Both streams are closed in finally,
	 * and any IOException is printed and rethrown to the caller.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192];

			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));

			while (true) {
				int bytesRead = in.read(buffer);
				if (bytesRead == -1)
					break;

				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (in != null)
					in.close();

				if (out != null)
					out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Binds one cell per entry of the index array; each cell loads its image from the asset folder
	 * by file name.
	 */
	public static final class PhotoAdapter
			extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

		Resources resources;
		int layoutResId = R.array.Gallery152881_photo_index_files;
		private final LayoutInflater inflater;
		String[] photoFiles;
		private ImageCache imageLoader = null;
		private PhotoClickListener clickListener;
		private int itemSize;

		public PhotoAdapter(Context context, int itemSize, PhotoClickListener clickListener) {
			super();

			inflater = LayoutInflater.from(context);
			imageLoader = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(layoutResId);
			this.itemSize = itemSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(PhotoViewHolder holder, int position) {

			if (holder != null) {

				if (holder.thumbnail != null) {

					// The tag holds the asset path while the view waits for an image. If load
					// returns a drawable at once, it is shown and the tag is cleared.
					String fileAsset = "Gallery152881/gallery_792606_671848_152881/" + photoFiles[position];

					ImageRequest request = new ImageRequest(holder.thumbnail, fileAsset);

					holder.thumbnail.setTag(fileAsset);

					BitmapDrawable offerImageDrawable = imageLoader.load(fileAsset, request);
					if (offerImageDrawable != null) {
						holder.thumbnail.setImageDrawable(offerImageDrawable);
						holder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// attachToRoot is false because RecyclerView attaches the item view itself.
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);

			return new PhotoViewHolder(itemView, itemSize, clickListener);
		}

		public static final class PhotoViewHolder
				extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public PhotoViewHolder(View itemView, int itemSize, PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;

				itemView.setOnClickListener(this);

				// A context menu is attached only when at least one of its actions is enabled.
				if(wallpaperEnabled || shareEnabled)
					itemView.setOnCreateContextMenuListener(this);

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

				if (thumbnail != null) {
					// Makes each thumbnail an itemSize square, the size onCreate derived so that
					// spanCount cells fill a row.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
					thumbnail.setLayoutParams(lp);
				}
			}

			@Override
			public final void onClick(View view) {
				if (clickListener != null) {
					// getAdapterPosition can return -1 when the holder is not bound to an item;
					// that value is passed on unchanged.
					int position = getAdapterPosition();

					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int headerTitle = R.string.photo_context_menu_title;

				int position = getAdapterPosition();

				menu.setHeaderTitle(headerTitle);

				// Group ids 1 and 3 match the cases in onContextItemSelected, and the position
				// rides in the item id.
				if(wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);

				if(shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}

		}
	}

	/**
	 * Inner, not static, so it can read and clear the activity's wallpaperPending. The toast
	 * appears only for wallpapers set here through WallpaperManager.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

}
