/*
 * Stand-in for the B4J runtime (no registry serves it): holds the image wrapper.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.scene.image.Image;

public class ImageViewWrapper {

	public static class ImageWrapper extends AbsObjectWrapper<Image> {
	}
}
