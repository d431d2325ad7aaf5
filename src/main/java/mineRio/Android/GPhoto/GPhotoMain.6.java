package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPhotoMain extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
														Camera.AutoFocusCallback,
														 SensorListener,
														 Camera.ErrorCallback,
														 GestureDetector.OnGestureListener
														 ,LocationListener {
	/**
	 * This static count is shared by every instance of the activity and is incremented once per
	 * started save.
	 */
	private static int mSaveingCount = 0;
	private Context mContext;
	/**
	 * While this is true, most setting buttons ignore clicks.
	 */
	private boolean TakingPicture;
	/**
	 * A value of 1 adds EXIF orientation 6 when the share file is written.
	 */
	private int TakePicDirect;
	private boolean mIsPausePreview;
	private boolean mIsImageCaptureIntent;
	public GSceneTemplate mSceneTemp;
	private byte[] mTakedData;
	private String mIntentTempFileName;
	private String mSharePicName;
	/**
	 * Zero means no position was recorded.
	 */
	private double mTakeLatitude; //拍照时的纬度
	private double mTakeLongitude; //拍照时的经度
	private String mEffectName;
	private boolean mIsRandomEffect;
	private String mEffectParam;
	private String mCameraTypeName;
	private String mFunnyName;
	private String mFunnyParam;
	private int mFunnyIndex;
	/**
	 * The save path handles modes 0, 1, 2, 4 and 5.
	 */
	private int mCameraMode;
	private String mSceneTemplateParam;
	private String mSceneTemplateFile;
	private int mPrevFocusStep;
	private TopView mTopView;
	private ImgProcessThread mAutoSaveThread;
	private Bitmap mPrevBmp;
	private Handler mHandler;
	private LinearLayout layoutGobalMenu;
	private Button btnGobalMenu;
	private Button btnCamMode;
	private Button btnTakePicture;
	private RelativeLayout layoutTaked;
	private ImageView imgPrevView;
	private Button btnSavePicture;
	private Button btnCancelPicture;
	private Button btnShare;
	private Button btnDeNoise;
	private Button btnWhiteBlance;
	private Button btnTimerCap;
	private Button btnPrivate01;
	private Button btnPrivate02;
	private Button btnPrivate03;
	private Button btnNight;
	private Button btnFlash;
	private Button btnFocus;
	private Button btnFocusMode;
	private SeekBar mZoomSeekBar;
	private int mZoomPercent;
	private PropertyDialog dlgCameraMode;
	private DynamicPropertyDialog dlgWhiteBlance;
	private DynamicPropertyDialog dlgCameraFilter;
	private PropertyDialog dlgNight;
	private DynamicPropertyDialog dlgFlash;
	private DynamicPropertyDialog dlgFocusMode;
	private PropertyDialog dlgFocus;
	private PropertyDialog dlgTimerCap;
	private PropertyDialog dlgSelEffect;
	private PropertyDialog dlgSelFunny;
	private PropertyDialog dlgComposition;
    SceneDialog dlgSelScene;
    TiltShiftDialog dlgTiltShiftOption;
    DeNoiseDialog dlgDeNoiseOption;
    private int mCurrFocusMode;
	private boolean mSetting_chk_autosave;
	private boolean mSetting_chk_saveorgimage;
	private int mSetting_FilterIndex;
	private int mSetting_WhiteBlanceIndex;
	private int mSetting_NightIndex;
	private int mSetting_FlashIndex;
	private int mSetting_FocusMethodIndex;
	private int mSetting_FocusModeIndex;
	private int mSetting_CapDelayTimeIndex;
	private int mSetting_CameraModeIndex;
	private int mSetting_CompositionIndex;
	private boolean mSetting_DeNoiseUsed;
	private int mSetting_DeNoisePercent;
	private int mSetting_DeN_SharpenPercent;
	private int mSetting_TilfShiftBlurType ; //分接方式
	private int mSetting_TilfShiftAlphaIdx ; //透明
	private int mSetting_TilfShiftColorIdx ; //颜色
	private int mSetting_TilfShiftStepValue;  //扩散步距
	private int mSetting_TilfShiftDirect ;  //方向
	private String mTiltShiftParam; //执行移轴的程控参数
	private boolean mSetting_chk_use_touchtake;  // 勾选了才点击后对焦并拍照！
	private int mSetting_list_JpegQuality;
	private String mCurrParamFilter;
	private String mCurrParamWhiteBlance;
	private String mCurrParamNight;
	private String mCurrParamFlash;
	private String mCurrParamFocusMethod;
	private String mSetting_edit_share_title;
	private int mCapDelayTime; // 定时拍摄的延迟时长
	private CameraParamExt mCameraParamExt;

	/**
	 * This wires every button and dialog listener. It dereferences the buttons, dlgCameraMode and
	 * dlgSelScene directly, so those must exist before it runs. The other dialogs are created on
	 * first click.
	 */
	private void SetDoSomeEvent()
	{
		btnGobalMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log_i("GPhoto", "btnGobalMenu Click");
				// Only INVISIBLE counts as hidden here. A GONE menu goes to INVISIBLE on the first
				// click, not VISIBLE.
				if (layoutGobalMenu.getVisibility() == LinearLayout.INVISIBLE) {
					layoutGobalMenu.setVisibility(LinearLayout.VISIBLE);
				} else {
					layoutGobalMenu.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});
		btnCamMode.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!TakingPicture) dlgCameraMode.show();
			}
		});
		btnTakePicture.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// With touch-take off the shot is taken at once. With it on, ClickTakeFocus runs
				// first.
				if (!mSetting_chk_use_touchtake )
				{
					ClickTakePicture();
				}else{
					ClickTakeFocus();
				}
			}
		});
		mZoomSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// fromUser is ignored, so setting the progress from code also zooms the
					// camera.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						mZoomPercent = progress;
						CameraZoom();
					}
				});
		btnSavePicture
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						mPrevBmp = null;
						// With autosave on, the pending autosave thread is stopped and its tip
						// cleared, so a manual save does not run alongside it.
						if (mSetting_chk_autosave  ) {
							if (mAutoSaveThread != null) {
								mAutoSaveThread.stop();
								mAutoSaveThread = null;
							}
							mTopView.mTakeTipString = "";
							mTopView.invalidate();
						}
						String FileNameString = GetSavePicFileName(false);
						if (!mIsImageCaptureIntent) {
							startPreview();
							JoinPrevLayout();
						} else {
							ShowTipLong( R.string.tips_WaitIntentReturn);
							layoutTaked.setVisibility(LinearLayout.INVISIBLE);
							FileNameString = mIntentTempFileName;
							File tmpFile = new File(FileNameString);
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
						}
						// A null name stops the save and shows the no-SD-card tip. For a capture
						// intent this checks the temp name instead.
						if (FileNameString != null) {
							mSaveingCount++;
							// Mode 4 passes only the save target to the thread. Its colour filter
							// is already applied on the camera through the "effect" parameter set
							// from btnPrivate02. For example, the resulting parameter is
							// "savefile=/x/a.jpg".
							if (mCameraMode == 4) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = "savefile=" + FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								// Each branch hands mTakedData to its own thread and then drops
								// the field, so only that thread keeps the capture buffer. A mode
								// other than 0, 1, 2, 4 or 5 starts no processing thread and
								// leaves mTakedData set.
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == 0) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								// The save target is appended to the effect's program string. For
								// example, "p1" becomes "p1;savefile=/x/a.jpg".
								String strParam = mEffectParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == 5) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = mTiltShiftParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == 2) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = mFunnyParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == 1) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								// Scene mode builds the picture from the template's original size
								// and parameters. Unlike the effect modes, it passes no
								// orientation or GPS values.
								myProcessThread
										.SetMakeScenePicAction(
												 mSceneTemp.mOrgWidth ,
												 mSceneTemp.mOrgHeight ,
												 mSceneTemp.mTemplateParam,
												FileNameString);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							}
							// The intent-result thread gets no image data, only the file name. It
							// is started right after the processing thread, and both run at once.
							if (mIsImageCaptureIntent) {
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, null);
								myProcessThread.SetIntentResultAction(FileNameString);
								myProcessThread.start();
							}
						} else {
							ShowTip( R.string.tips_nosdcard);
						}
						// These flags are reset on every path, including the no-card one. That
						// lets the setting buttons guarded by TakingPicture work again.
						TakingPicture = false;
						mIsPausePreview = false;
					}
				});
		btnCancelPicture.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mPrevBmp = null;
				if (mSetting_chk_autosave ) {
					if (mAutoSaveThread != null) {
						mAutoSaveThread.stop();
						mAutoSaveThread = null;
					}
					mTopView.mTakeTipString = "";
					mTopView.invalidate();
				}
				// Cancel restarts the preview and drops the captured data without saving.
				startPreview();
				JoinPrevLayout();
				mTakedData = null;
				System.gc();
				TakingPicture = false;
				mIsPausePreview = false;
			}
		});
		btnShare.setOnClickListener( new Button.OnClickListener() {
			public void onClick(View v) {
				File myShareFile = new File(mSharePicName);
				// The share JPEG is encoded from mPrevBmp at quality 80, but only when the file
				// does not exist yet. An existing file is shared as it is.
				if (!myShareFile.exists()){
					FileOutputStream stream;
					try {
						stream = new FileOutputStream(myShareFile);
						if (mPrevBmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
							stream.flush();
							stream.close();
							if (myShareFile.exists()) {
								JpegExifMaker jMaker = new JpegExifMaker();
								// EXIF orientation 6 tells viewers to rotate the image 90 degrees
								// clockwise. It is written only when TakePicDirect is 1.
								if (TakePicDirect == 1) {
									jMaker.AddDirect(6);
								}
								// A zero coordinate counts as no fix, so a location exactly on the
								// equator or the prime meridian gets no GPS tag.
								if ( (mTakeLatitude != 0) && (mTakeLongitude != 0) ) {
									jMaker.AddGpsInfo(mTakeLatitude, mTakeLongitude);
								}
								GPhotoJNI myJni = new GPhotoJNI();
								myJni.WriteExifToJpeg(mSharePicName, jMaker.mData, jMaker.mData.length);
							}
						} 
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (myShareFile.exists()) {
					try {
						Uri uri = Uri.parse("file://" + myShareFile); 
						Intent it = new Intent(Intent.ACTION_SEND); 
						it.putExtra(Intent.EXTRA_STREAM, uri); 
						it.putExtra(Intent.EXTRA_SUBJECT, mSetting_edit_share_title);  
						it.setType("image/jpeg"); 

						startActivity(Intent.createChooser(it, getString(R.string.tips_SelShare))); 
					} catch (Exception e) {
					}
				} else {
					ShowTipLong( R.string.tips_cantsaveinshare);
				}
			}
		});
		dlgCameraMode.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// SelectIndex -1 means the dialog closed without a choice. Picking the current
				// mode again does nothing.
				if ((dlgCameraMode.SelectIndex != -1)
						&& (dlgCameraMode.SelectIndex != mSetting_CameraModeIndex)) {
					ShowTip( R.string.tips_CameraModeChanging);

					mSetting_CameraModeIndex = dlgCameraMode.SelectIndex;
					// The mode number comes from camermode_values at the chosen index, with 0 as
					// the default. JoinCameraMode then applies it.
					mCameraMode = getIntValueFromArrayRes(
							R.array.camermode_values,
							mSetting_CameraModeIndex, 0);
					JoinCameraMode();
				}
			}
		});
		btnDeNoise
		.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					// Dialogs are built on first use, so each dismiss listener is registered only
					// once. Later clicks reuse the same dialog.
					if (dlgDeNoiseOption == null) {
						dlgDeNoiseOption = new DeNoiseDialog(
								GPhotoMain.this);
						dlgDeNoiseOption.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								// The settings change only on OK. Then all five values are pushed
								// to the native side together, because SetParams takes them as one
								// set.
								if (dlgDeNoiseOption.mSelOK) {
									mSetting_DeNoiseUsed = dlgDeNoiseOption.mUse;
									mSetting_DeNoisePercent = dlgDeNoiseOption.mDeNoisePercent;
									mSetting_DeN_SharpenPercent = dlgDeNoiseOption.mSharpenPercent;
									GPhotoJNI myJni = new GPhotoJNI();
									myJni.SetParams(
											 mSetting_list_JpegQuality,
											 mSetting_chk_saveorgimage,
											 mSetting_DeNoiseUsed,
											 mSetting_DeNoisePercent,
											 mSetting_DeN_SharpenPercent
											);
								}
							}
						});
					}
					dlgDeNoiseOption.show(mSetting_DeNoiseUsed, 
							mSetting_DeNoisePercent,mSetting_DeN_SharpenPercent);
				}
			}
		});
		btnWhiteBlance.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (mCameraParamExt.mSupportdWhiteBalance) {
						if (dlgWhiteBlance == null) {
							dlgWhiteBlance = new DynamicPropertyDialog(
									GPhotoMain.this);
							// The dialog lists the camera's supported values, which are read once
							// when it is first built.
							dlgWhiteBlance.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgWhiteBlance ,mCameraParamExt.mWhiteBalanceValueStrings );
							dlgWhiteBlance
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgWhiteBlance.SelectIndex != -1) {
												// SelectIndex indexes R.array.whiteblance_values, so
												// the dialog's item order must match that array. The
												// same rule holds for the filter, flash and
												// focus-mode dialogs.
												String strParam = getStringFromArray(
														R.array.whiteblance_values,
														dlgWhiteBlance.SelectIndex);
												mSetting_WhiteBlanceIndex = dlgWhiteBlance.SelectIndex;
												setBtnWhiteBlanceIcon();
												mCurrParamWhiteBlance = strParam;
												setCameraParam("whitebalance",strParam);
											}
										}
									});
						}
						dlgWhiteBlance.show();
					}else{
						ShowTip( R.string.tips_CameraNoSupport);
					}
				}
			}
		});
		btnTimerCap.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgTimerCap == null) {
						dlgTimerCap = new PropertyDialog(GPhotoMain.this);
						dlgTimerCap
								.Build(PropertyDialog.EnumDialogMode.emDlgTimerCap);
						dlgTimerCap
								.setOnDismissListener(new OnDismissListener() {
									public void onDismiss(
											DialogInterface dialog) {
										if (dlgTimerCap.SelectIndex != -1) {
											String strParam = getStringFromArray(
													R.array.timercap_values,
													dlgTimerCap.SelectIndex);
											mSetting_CapDelayTimeIndex = dlgTimerCap.SelectIndex;
											setBtnTimerCapIcon();
											// Each timercap_values entry must be an integer
											// string, or parseInt throws here.
											mCapDelayTime = Integer.parseInt(strParam);
										}
									}
								});
					}
					dlgTimerCap.show();
				}
			}
		});
		btnPrivate01.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					// The meaning of btnPrivate01 depends on the camera mode. Modes 0 and 4 pick a
					// composition, 1 a scene, 2 a funny effect, and 5 flips the tilt-shift
					// direction.
					switch (mCameraMode) {
					case 0:
					case 4:
						if (dlgComposition == null) {
							dlgComposition = new PropertyDialog(GPhotoMain.this);
							dlgComposition
									.Build(PropertyDialog.EnumDialogMode.emDlgComposition);
							dlgComposition
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgComposition.SelectIndex != -1) {
												mSetting_CompositionIndex = dlgComposition.SelectIndex;
												setBtnPrivate01Icon();
												mTopView.invalidate();
											}
										}
									});
						}
						dlgComposition.show();
						break;
					case 1:
						// Nothing happens until the scene template has loaded.
						if (mSceneTemp.mIsLoaded) {
							if (dlgSelScene.mIsComplete && dlgSelScene.mHadTemplateData) {
								// Preview pauses only while a complete template list with data is
								// shown. The scene dismiss listener always clears the pause.
								mIsPausePreview = true;
							} 
							dlgSelScene.ShowDialog() ;
						}
						break;
					case 2:
						if (dlgSelFunny == null) {
							dlgSelFunny = new PropertyDialog(GPhotoMain.this);
							dlgSelFunny
									.Build(PropertyDialog.EnumDialogMode.emDlgSelFunny);
							dlgSelFunny
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgSelFunny.SelectIndex != -1) {
												mFunnyIndex = dlgSelFunny.SelectIndex;
												mFunnyParam = getStringFromArray(
														R.array.funny_values,
														mFunnyIndex);
												mFunnyName = getStringFromArray(
														R.array.funny_title,
														mFunnyIndex);
												// Index 5 clears the preview tip instead of naming
												// the effect.
												if ( mFunnyIndex != 5 ) {
													mTopView.mPrevTipString = mCameraTypeName
													+ "["
													+ mFunnyName
													+ "]";
												}else {
													mTopView.mPrevTipString ="";
												}
												mTopView.invalidate();

												Log_i("GPhoto",
														mFunnyParam);
											}
										}
									});
						}
						dlgSelFunny.show();
						break;
					case 5: //移轴
						// Direction toggles between 0 and 1, and any other nonzero value becomes
						// 0.
						if (mSetting_TilfShiftDirect == 0) mSetting_TilfShiftDirect = 1; else mSetting_TilfShiftDirect = 0;
						mTopView.invalidate();
						break;
					}
				}
			}
		});
		btnPrivate02.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					switch (mCameraMode) {
					case 0:
						if (dlgSelEffect == null) {
							dlgSelEffect = new PropertyDialog(GPhotoMain.this);
							dlgSelEffect
									.Build(PropertyDialog.EnumDialogMode.emDlgSelEffect);
							dlgSelEffect
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgSelEffect.SelectIndex != -1) {
												mEffectParam = getStringFromArray(
														R.array.effect_values,
														dlgSelEffect.SelectIndex);
												mEffectName = getStringFromArray(
														R.array.effect_title,
														dlgSelEffect.SelectIndex);
												// Only the exact value "random" sets the
												// random-effect flag.
												if (mEffectParam.equals("random")) {
													mIsRandomEffect = true;
												} else {
													mIsRandomEffect = false;
												}
												mTopView.mPrevTipString = mCameraTypeName
														+ "["
														+ mEffectName
														+ "]";
												mTopView.invalidate();

												
												Log_i("GPhoto", mEffectParam);
											}
										}
									});
						}
						dlgSelEffect.show();
						break;
					case 4:
						if (mCameraParamExt.mEffectValueStrings != null) {
							if (dlgCameraFilter == null) {
								dlgCameraFilter = new DynamicPropertyDialog(
										GPhotoMain.this);
								dlgCameraFilter.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFilter ,mCameraParamExt.mEffectValueStrings);
								dlgCameraFilter
										.setOnDismissListener(new OnDismissListener() {
											public void onDismiss(
													DialogInterface dialog) {
												if (dlgCameraFilter.SelectIndex != -1) {
													String strParam = getStringFromArray(
															R.array.filter_values,
															dlgCameraFilter.SelectIndex);
													mSetting_FilterIndex = dlgCameraFilter.SelectIndex;
													setBtnPrivate03Icon();
													mCurrParamFilter = strParam;
													setCameraParam("effect",strParam);
												}
											}
										});
							}
							dlgCameraFilter.show();
						}else{
							ShowTip( R.string.tips_CameraNoSupport);
						}
						break;
					case 5:
						if (dlgTiltShiftOption == null) {
							dlgTiltShiftOption = new TiltShiftDialog(
									GPhotoMain.this);
							dlgTiltShiftOption.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(
										DialogInterface dialog) {
									// Tilt-shift values change only on OK. Direction is not part
									// of this dialog.
									if (dlgTiltShiftOption.mSelOK) {
										mSetting_TilfShiftBlurType = dlgTiltShiftOption.mTypeIdx ;
										mSetting_TilfShiftAlphaIdx = dlgTiltShiftOption.mBlurIdx ;
										mSetting_TilfShiftColorIdx = dlgTiltShiftOption.mColorIdx  ;
										mSetting_TilfShiftStepValue = dlgTiltShiftOption.mStepValue;
									}
								}
							});
							
						}
						dlgTiltShiftOption.show(mSetting_TilfShiftBlurType, 
								mSetting_TilfShiftAlphaIdx,mSetting_TilfShiftColorIdx,mSetting_TilfShiftStepValue);
						break;
					}
				}
			}
		});
		btnPrivate03.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		btnNight.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgNight == null) {
						dlgNight = new PropertyDialog(GPhotoMain.this);
						dlgNight.Build(PropertyDialog.EnumDialogMode.emDlgNight);
						dlgNight.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dlgNight.SelectIndex != -1) {
									String strParam = getStringFromArray(
											R.array.night_values,
											dlgNight.SelectIndex);
									mSetting_NightIndex = dlgNight.SelectIndex;
									setBtnNightIcon();
									mCurrParamNight = strParam;
									setCameraParam("nightshot-mode",strParam);
								}
							}
						});
					}
					if (dlgNight!=null){
						dlgNight.show();
					}
				}
			}
		});
		btnFlash.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (mCameraParamExt.mSupportdFlash) {
						if (dlgFlash == null) {
							dlgFlash = new DynamicPropertyDialog(GPhotoMain.this);
							dlgFlash.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFlash ,mCameraParamExt.mFlashValueStrings);
							dlgFlash.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									if (dlgFlash.SelectIndex != -1) {
										String strParam = getStringFromArray(
												R.array.flash_values,
												dlgFlash.SelectIndex);
										mSetting_FlashIndex = dlgFlash.SelectIndex;
										setBtnFlashIcon();
										mCurrParamFlash = strParam;
										// The flash parameter name comes from mCameraParamExt
										// rather than a fixed key. Focus mode does the same with
										// mFocusKey.
										setCameraParam(mCameraParamExt.mFlashkey,strParam);
									}
								}
							});
						}
						dlgFlash.show();
					}else{
						ShowTip( R.string.tips_CameraNoSupport);
					}
				}
			}
		});
		btnFocus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgFocus == null) {
						dlgFocus = new PropertyDialog(GPhotoMain.this);
						dlgFocus
								.Build(PropertyDialog.EnumDialogMode.emDlgFocus);
						dlgFocus.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dlgFocus.SelectIndex != -1) {
									// Indexes 0 to 3 map straight to mCurrFocusMode. Any other
									// index falls back to 0, but the raw index is still stored
									// below.
									switch (dlgFocus.SelectIndex) {
									case 0:
										mCurrFocusMode = 0;
										break;
									case 1:
										mCurrFocusMode = 1;
										break;
									case 2:
										mCurrFocusMode = 2;
										// Mode 2 restarts its step count from 0.
										mPrevFocusStep = 0;
										break;
									case 3:
										mCurrFocusMode = 3;
										break;
									default:
										mCurrFocusMode = 0;
										break;
									}
									mSetting_FocusModeIndex = dlgFocus.SelectIndex;
									setBtnFocusIcon();
								}
							}
						});
					}
					dlgFocus.show();
				}
			}
		});
		btnFocusMode.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mCameraParamExt.mSupportdFocusMode) {
					if (dlgFocusMode == null) {
						dlgFocusMode = new DynamicPropertyDialog(
								GPhotoMain.this);
						dlgFocusMode
								.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFocusMode ,mCameraParamExt.mFocusModeValueStrings);
						dlgFocusMode
								.setOnDismissListener(new OnDismissListener() {
									public void onDismiss(
											DialogInterface dialog) {
										if (dlgFocusMode.SelectIndex != -1) {
											String strParam = getStringFromArray(
													R.array.focusmode_values,
													dlgFocusMode.SelectIndex);
											mSetting_FocusMethodIndex = dlgFocusMode.SelectIndex;
											setBtnFocusMethodIcon();
											mCurrParamFocusMethod = strParam;
											setCameraParam(mCameraParamExt.mFocusKey,strParam);
										}
									}
								});
					}
					dlgFocusMode.show();
				}else{
					ShowTip( R.string.tips_NoSupportFocusMode);
				}
			}
		});
        //模板
		dlgSelScene.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// The template is reloaded only when the user picked one. mIsPausePreview is
				// cleared on every dismiss.
				if (dlgSelScene.mSelected  ){
					mSceneTemplateFile = dlgSelScene.mSelTemplatePngFileName;
					mSceneTemplateParam = dlgSelScene.mSelTemplateParam;
					mSceneTemp.LoadTemplate(mSceneTemplateFile, mSceneTemplateParam);
				}
				mIsPausePreview = false;
			}
		});

	}

}
