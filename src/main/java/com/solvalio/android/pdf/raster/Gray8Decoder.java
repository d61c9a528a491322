/*
 * Handles one byte per pixel. decodeRow maps each byte through the palette, while getPixels and
 * getBytes copy the raw samples of the whole image without using the palette.
 */
package com.solvalio.android.pdf.raster;

public class Gray8Decoder extends RasterDecoder {
	public Gray8Decoder(byte[] bytes, int width, int height, int[] palette) {
		super(bytes, width, height, palette);
	}

	@Override
	public void decodeRow(int y, int[] pixels) {
		int rowStart = y * width;

		for (int x = 0; x < width; x++)
			pixels[x] = palette[((int) data[rowStart + x]) & 0xff];
	}

	@Override
	public int[] getPixels(){
		
		// Values are the unsigned sample 0–255, not a colour; on any error the trace is printed
		// and null is returned.
		try{
			int[] stack_pixels = new int[getWidth() * getHeight()];
			
			for (int j = 0; j < getHeight(); j++) {	
	            int offset = new Integer(getWidth() * j);
	            int offset1 = new Integer(getWidth() * j);
	            for (int i = 0; i < getWidth(); i++) {
	                int r = (int)data[offset1 + i]&0xFF;                
	                stack_pixels[offset + i] = new Integer(r);
	            }
	        }		
			return stack_pixels;
		}catch(Throwable t){
			t.printStackTrace();
			
		}
		return null;
	}

	@Override
	public byte[] getBytes() {
		// Copies only the first width*height bytes and drops any trailing data; on failure the
		// trace is printed and null is returned.
		try{
			byte[] toReturn = new byte[getWidth() * getHeight()];
			
			for (int j = 0; j < getHeight(); j++) {	
	            int offset = new Integer(getWidth() * j);
	            int offset1 = new Integer(getWidth() * j);
	            for (int i = 0; i < getWidth(); i++) {
	                toReturn[offset + i] = data[offset1 + i];
	            }
	        }		
			return toReturn;
		}catch(Throwable t){
			t.printStackTrace();
		}
		return null;
	}
}
