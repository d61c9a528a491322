/*
 * Wraps a native image-processing library behind a session object. preload loads the
 * ImageProcessing library once. openSession creates an instance and gets a native session handle
 * from startSession, and each instance method passes that handle to its matching native function.
 * Callers load an image, apply conversions, resizing or rotation, choose an output format, save,
 * and then call close, which ends the native session and clears the static sessionOpen flag.
 * openSession waits while sessionOpen is true, so each session must be closed before the next one
 * can be opened.
 */
package net.qualavik.naturalforms.imaging;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

/**
 * ImageService handles a set of lightweight JNI-based image processing utility functions
 */
public class ImageService
{
	/**
	 * Set only by the ReLinker success callback; once it is true, preload returns at once without
	 * asking ReLinker to load again.
	 */
	private static boolean loaded = false;
    /**
     * Shared by all instances. openSession sets it after a native session starts and close clears
     * it, so one open session makes every other openSession caller wait.
     */
    private static volatile boolean sessionOpen = false;

	/**
	 * Native session handle returned by startSession. 0 means no session, and close calls
	 * endSession only when the handle is above 0.
	 */
	private long _sessionId = 0;

	/**
	 * Sends ReLinker's diagnostic messages to logcat at debug level under the ReLinker tag.
	 */
	private static ReLinker.Logger logcatLogger = new ReLinker.Logger() {
		@Override public void log(String message)
		{
			Log.d("ReLinker", message);
		}
	};

	/**
	 * Private so that instances come only from openSession, which also starts the native session.
	 */
	private ImageService()
	{
	}

	/**
	 * Must run before any session is opened, because every native method needs the ImageProcessing
	 * library loaded. If loading fails, loaded stays false and a later call tries again.
	 */
	public static void preload(Context context)
	{
		if (loaded)
			return;

        ReLinker.log(logcatLogger).loadLibrary(context, "ImageProcessing", new ReLinker.LoadListener() {
        	@Override public void success() {
        		loaded = true;
        	}

        	@Override public void failure(Throwable t) {
        		t.getLocalizedMessage();
        	}
        });
    }

	public static synchronized ImageService openSession()
	{
        // protect against concurrency
        while (sessionOpen) {
            try {
                // An interrupt is swallowed and the loop keeps polling every 25 ms.
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }

        try {
            ImageService service = null;

            service = new ImageService();
            service.init();

            // Set only after init succeeds. If init throws, null is returned and sessionOpen is
            // left as it was, so a failed start does not block later callers.
            sessionOpen = true;
            return service;
        } catch (Exception | UnsatisfiedLinkError e) { // without the library the callers fall back to BitmapFactory
            e.printStackTrace();
        }

        return null;
    }

    public static boolean getSessionOpen() {
	    return sessionOpen;
    }

    /**
     * Stores the handle that every later native call on this instance passes along.
     */
    private void init()
	{
		// Start a new image manipulation session
		_sessionId = startSession();
	}

	/**
	 * This wrapper and the ones after it catch any exception from the native call, print its stack
	 * trace and return false, so callers see failure only through the boolean result.
	 */
	public boolean loadImageFile(String filename)
	{
		try {
			return loadImageFile(_sessionId, filename);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean convertToGrayscale()
	{
		try {
			return convertToGrayscale(_sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean convertToMonochrome()
	{
		try {
			return convertToMonochrome(_sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Callers pass quality as a fraction. It is multiplied by 100 to match the native 0-100 scale,
	 * so 0.85 becomes 85.0.
	 */
	public boolean setFormatToJPEG(float quality)
	{
		try {
			return setFormatToJPEG(_sessionId, quality * 100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setFormatToPNG()
	{
		try {
			return setFormatToPNG(_sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The public name uses Tiff, while the native method it calls is setFormatToTIFF.
	 */
	public boolean setFormatToTiff()
	{
		try {
			return setFormatToTIFF(_sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean resizeImage(long newWidth, long newHeight)
	{
		try {
			return resizeImage(_sessionId, newWidth, newHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean fillImage(long newWidth, long newHeight)
	{
		try {
			return fillImage(_sessionId, newWidth, newHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean fitImage(long newWidth, long newHeight)
	{
		try {
			return fitImage(_sessionId, newWidth, newHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean fitWidthImage(long newWidth)
	{
		try {
			return fitWidthImage(_sessionId, newWidth);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean rotateImage(double degrees)
	{
		// Unlike the wrappers above, rotateImage and saveImageFile call the native method without
		// a try block, so any exception reaches the caller.
		return rotateImage(_sessionId, degrees);
	}

	public boolean saveImageFile(String filename)
	{
		return saveImageFile(_sessionId, filename);
	}

	/**
	 * Ends the native session only if one was started, and resets the handle to 0 so a second
	 * close does not call endSession again. sessionOpen is cleared even when endSession throws, so
	 * a waiting openSession can proceed.
	 */
	public void close()
	{
		try {
			if (_sessionId > 0) {
				endSession(_sessionId);
			}
			_sessionId = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	    sessionOpen = false;
	}

	/**
	 * Returns 0 before init has run and after close.
	 */
	public long getSessionId()
	{
		return _sessionId;
	}


	// NATIVE FUNCTIONS

	/**
	 * startSession must be called first to create a new image session
	 * for processing. The returned identifier must be used in all following
	 * functions to access that session, and must be passed to endSession()
	 * at the end of processing to release the resources.
	 * @return An identifier used by other functions for managing this image session
	 */
	private native long startSession();

	/**
	 * endSession destroys the data structures previously allocated by startSession()
	 * @param sessionId The internal identifier for this image session
	 */
	private native void endSession(long sessionId);

    /**
     * Loads an image file
     * @param sessionId	The internal identifier for this image session
     * @param path  	The full path to the image file we are loading
     * @return  Indicates if the operation was successful
     */
    private native boolean loadImageFile(long sessionId, String path);

    /**
     * Converts the current image to grayscale
	 * @param sessionId	The internal identifier for this image session
     * @return  Indicates if the operation was successful
     */
    private native boolean convertToGrayscale(long sessionId);

    /**
     * Reduce the colors in the current image to two; black and white
	 * @param sessionId	The internal identifier for this image session
     * @return  Indicates if the operation was successful
     */
    private native boolean convertToMonochrome(long sessionId);

    /**
     * Set JPEG as the output format
	 * @param sessionId	The internal identifier for this image session
     * @param quality	The output quality factor, scaled to 0-100
     * @return  Indicates if the operation was successful
     */
    private native boolean setFormatToJPEG(long sessionId, float quality);

    /**
     * Set PNG as the output format
	 * @param sessionId	The internal identifier for this image session
     * @return  Indicates if the operation was successful
     */
    private native boolean setFormatToPNG(long sessionId);

    /**
     * Set TIFF as the output format
	 * @param sessionId	The internal identifier for this image session
     * @return  Indicates if the operation was successful
     */
    private native boolean setFormatToTIFF(long sessionId);

	/**
	 * Resize the current image to a fixed pixel size.
	 * @param sessionId	The internal identifier for this image session
	 * @param newWidth	The new image width in pixels
	 * @param newHeight	The new image height in pixels
	 * @return  Indicates if the operation was successful
	 */
	private native boolean resizeImage(long sessionId, long newWidth, long newHeight);

	/**
	 * Fill an image to specified dimensions.
	 * @param sessionId	The internal identifier for this image session
	 * @param newWidth	The new image width in pixels
	 * @param newHeight	The new image height in pixels
	 * @return  Indicates if the operation was successful
	 */
	private native boolean fillImage(long sessionId, long newWidth, long newHeight);

	/**
	 * Fit an image to specified dimensions.
	 * @param sessionId	The internal identifier for this image session
	 * @param newWidth	The new image width in pixels
	 * @param newHeight	The new image height in pixels
	 * @return  Indicates if the operation was successful
	 */
	private native boolean fitImage(long sessionId, long newWidth, long newHeight);

	/**
	 * Fit an image to a specified width.
	 * @param sessionId	The internal identifier for this image session
	 * @param newWidth	The new image width in pixels
	 * @return  Indicates if the operation was successful
	 */
	private native boolean fitWidthImage(long sessionId, long newWidth);

    /**
     * Rotate the image by a specified degree amount
	 * @param sessionId	The internal identifier for this image session
     * @param degrees	The degree of rotation in degrees
     * @return  Indicates if the operation was successful
     */
    private native boolean rotateImage(long sessionId, double degrees);

    /**
     * Saves the current image to disk
	 * @param sessionId	The internal identifier for this image session
     * @param path  	The full path to the image file we are saving
     * @return  Indicates if the operation was successful
     */
    private native boolean saveImageFile(long sessionId, String path);
}
