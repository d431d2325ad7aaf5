/*
 * Declares native entry points into an image library for JPEG decoding, effect rendering,
 * thumbnails, EXIF writing and scene-template compositing. The class keeps no Java state, so every
 * instance reaches the same native code. GSceneTemplate uses the scene calls in order:
 * SetSceneTemplateData, then the four size getters, and FreeSceneData when it is finalized.
 */
package mineRio.Android.GPhoto;

public class GPhotoJNI {
	
	//test;
	public native int test(int a);
	//设置参数
	public native boolean SetParams(int paramId, boolean bFlag1, boolean bFlag2, int Param1, int Param2);
	public native byte[] DecodeJpeg(byte[] JpegData, int nSize);
	
	public native int MakeEffectImageStep1(byte []bmpdata, int nMAXSize);
	public native boolean MakeEffectImageStep2(int w, int h, String EffectName, byte []bmpdata, int mtxtransidx);

	//创建缩略图
	public native int [] MakeEffectThumImage(byte []bmpdata, int w, int h, String EffectName);
	public native int [] MakeEffectThumImageFromJpeg(byte []bmpdata, int nMaxSize, int nMaxThreadNum, int mtxtransidx, String EffectName);
	public native boolean WriteExifToJpeg(String ImageFileName, byte[] JpegData, int nSize);
	
	//创意背景
	public native boolean SetSceneTemplateData(String FName, int MaxSize);
	public native int GetSceneTemplateWidth();
	public native int GetSceneTemplateHeight();
	public native int GetScenePrevTemplateWidth();
	public native int GetScenePrevTemplateHeight();
	
	public native void FreeSceneData();
	
	public native boolean MakeScenePrevImage(int[] Dstpixels, byte []bmpdata, int w, int h, String EffectName);
	public native int [] MakeSceneImage(byte []bmpdata, int nSize, int DstW, int DstH, String EffectName, String SaveFName);

}
