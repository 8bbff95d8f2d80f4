/*
 * Acts as a link button that shows a product-info ad. The constructor reads two image base names
 * from resources. configure then builds the ad's query URL from its five arguments and picks one
 * of the two image sets by host. The URL and images are set only in configure.
 */
package solvovio.apps.annotation;

import java.applet.Applet;

import solvovio.awt.LinkButton;
import solvovio.util.ResourceManager;

class BrandPanel extends LinkButton {
	private ResourceManager resources;
	private String hostedImagesName;
	private String imagesName;
	private String url;

	BrandPanel(ResourceManager resources, Applet applet) {
		super(resources, applet);
		this.resources = resources;
		this.hostedImagesName = resources.getString("hostedImages");
		this.imagesName = resources.getString("images");
	}

	void configure(String placeType, String consoleType, String ccVersion,
			String hostedBy, String host) {
		//
		// Build the URL of the ad
		url = "http://www.examplecorp.example/cgi-bin/productinfo.pl"
				+ "?ccversion=" + ccVersion + "&consoleType=" + consoleType
				+ "&placeType=" + placeType + "&hostedBy=" + hostedBy + "&host="
				+ host;
		setURL(url);

		//
		// Pick the image set
		if ("solvovio".equals(hostedBy)) {
			// Only a hostedBy equal to "solvovio" picks the hosted set; calling equals on the
			// literal sends a null hostedBy to the other set.
			loadImages(hostedImagesName);
		} else {
			loadImages(imagesName);
		}
	};

	private void loadImages(String baseName) {
		// Each set is four files named from the base plus "-up", "-dn", "-dis" and "-roll", passed
		// to setImages in that order.
		setImages(resources.getFileImage(baseName + "-up"), resources
				.getFileImage(baseName + "-dn"), resources
				.getFileImage(baseName + "-dis"), resources
				.getFileImage(baseName + "-roll"));
	}
}
