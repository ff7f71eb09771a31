import GR.GRDisp;
import GR.GR_2;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**********************************************
Library example: a colour GR_2 set, filled with the test pattern,
flushed into a GRDisp, shown in a window and saved as a JPEG.

   java -cp target/classes examples/GRView.java [out.jpg]
***********************************************/

public class GRView extends Frame
{
GRDisp _disp;

/**************************/
/**************************/
/**************************/

public void paint(Graphics g)
{
g.translate(getInsets().left,getInsets().top);
_disp.flush(g,this);
}

/**************************/
/**************************/
/**************************/

public static void main(String[] args)
{
int xres = 320;
int yres = 240;
GR_2[] rgb = (GR_2[])new GR_2().make("view",xres,yres,3);
GRDisp disp = new GRDisp(xres,yres);
for (int i=0; i<3; i++)
   {
   GR_2.test(rgb[i]);
   GR_2.flush(rgb[i],disp);
   }
GR_2.jpgsv(disp,args.length > 0 ? args[0] : "GRView.jpg");

GRView f = new GRView();
f._disp = disp;
f.addWindowListener(new WindowAdapter()
   {
   public void windowClosing(WindowEvent e) { System.exit(0); }
   });
f.addNotify();
Insets in = f.getInsets();
f.setSize(xres + in.left + in.right,yres + in.top + in.bottom);
f.setVisible(true);
}

/**************************/
/**************************/
/**************************/

} // class GRView
