/*
 * Encodes an AWT Image to JPEG on the given stream. Compress turns the image into a BufferedImage,
 * copies its pixels into a plain RGB image and writes that with the first javax.imageio JPEG
 * writer at an explicit quality.
 */
package IF;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**********************************************
Writes an Image as a JPEG, through javax.imageio.
***********************************************/

public class JpegEncoder
{
Image _img;
int _quality; // 0..100
OutputStream _out;

/**************************/
/**************************/
/**************************/

public JpegEncoder(Image img, int quality, OutputStream out)
{
_img = img;
_quality = quality;
_out = out;
}

/**************************/
/**************************/
/**************************/

public void Compress() throws IOException
{
// JPEG has no alpha: copy to plain RGB
BufferedImage src = imageUtil.toBufferedImage(_img);
// Width and height come from the converted image, so the copy below covers every pixel.
int w = src.getWidth();
int h = src.getHeight();
BufferedImage rgb = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
rgb.setRGB(0,0,w,h,src.getRGB(0,0,w,h,null,0,w),0,w);

// next() throws when no JPEG writer is registered.
ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
ImageWriteParam p = wr.getDefaultWriteParam();
p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
// Quality 75 becomes 0.75f, the 0..1 scale that ImageWriteParam expects.
p.setCompressionQuality(_quality/100.0f);
ImageOutputStream ios = ImageIO.createImageOutputStream(_out);
wr.setOutput(ios);
wr.write(null,new IIOImage(rgb,null,null),p);
ios.close();
wr.dispose();
}

/**************************/
/**************************/
/**************************/

} // class JpegEncoder
