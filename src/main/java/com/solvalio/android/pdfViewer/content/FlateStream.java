/*
 * Supplies an embedded PDF stream's contents in Flate-compressed form, together with its
 * uncompressed size. The size comes from the Size entry of the Params dictionary when there is
 * one. Failing that, it comes from a recompression done while fetching the bytes, or else from
 * inflating the compressed bytes and counting the output. getDeflatedContents fetches the bytes
 * only once and then drops the stream reference; write reads from that reference, or inflates the
 * fetched bytes once it is dropped.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public class FlateStream extends com.solvalio.android.pdf.support.EmbeddedContent {
	/**
	 * Compressed bytes once fetched; null until then.
	 */
	private byte[] deflatedBytes;
	
	private PDFStream stream;
	
	/**
	 * -1 means the uncompressed size is not yet known.
	 */
	private int decodedLength;
	
	public FlateStream(PDFStream stream) throws PDFException{
		this.stream = stream;
		decodedLength = -1;
		
		if (stream != null){
			PdfDictionary dict = (PdfDictionary) stream.getResolved("Params");
			
			if (dict != null && dict.getResolved("Size") != null){
				decodedLength = GeometryUtils.toInt(dict.getResolved("Size"));
			}
		}
	}
	
	@Override
	public void write(OutputStream stream) throws IOException {
		if (this.stream == null) {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(deflatedBytes));
			try {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1){
					stream.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			return;
		}
		try {
			stream.write(this.stream.getDecodedBytes());
		} catch (PDFException e) {		
			throw new IOException(e.getMessage());
		}
	}	

	
	@Override
	public int getSize() throws PDFException, IOException{
		if (decodedLength == -1){
			// Fetching the compressed bytes can set decodedLength itself when it had to
			// recompress, which is why the value is tested again.
			byte[] bytes = getDeflatedContents();
			
			if (decodedLength == -1) { 
				InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes));
				byte[] buffer = new byte[1024];
				int total = 0;
				int read;
				try {
					while ((read = in.read(buffer)) != -1){
						total += read;
					}
				} finally {
					in.close();
				}
				decodedLength = total;
			}
			
		}
		
		return decodedLength;
	}

	
	@Override
	public byte[] getDeflatedContents() throws PDFException, IOException{
		if (deflatedBytes == null){
			if (stream == null) return null;
			try{
				// If the stream cannot give FlateDecode-encoded bytes, the decoded bytes are
				// deflated here instead and their length is recorded, which spares getSize an
				// inflate pass.
				deflatedBytes =  stream.getEncodedBytes("FlateDecode");	
			}catch (PDFException e){
				byte[] bytes = stream.getDecodedBytes();
				deflatedBytes = StreamUtils.deflate(bytes);
				decodedLength = bytes.length;
			}
			
			// Cleared after the first fetch, so later calls return the cached bytes.
			stream = null;
		} 
		
		return deflatedBytes;
	}

	
	
	
}
