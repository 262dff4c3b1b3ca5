package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base entity of block content image for card
 * 
 */
public abstract class BlockContentImage extends BlockContent implements Serializable {

	private static final long serialVersionUID = -7306819989368770799L;

	/**
	 * Constructor
	 * 
	 * @param card
	 * @param contentPhotoJson
	 * @throws Exception
	 */
	public BlockContentImage(Card card, JSONObject contentPhotoJson) throws Exception {
		super(card, contentPhotoJson);
	}

	/**
	 * Get the url of thumbnail of image 
	 * @return
	 */
	public abstract String getThumbnailUrl();
	
	/**
	 * Get the url of original image
	 * @return
	 */
	public abstract String getFullImageUrl();
	
	/**
	 * Get type of image type string from api
	 * @return
	 */
	public abstract String getImageTypeStr();
	
	/**
	 * Get enum of image
	 * @return
	 */
	public ImageType getImageType() {
		// Returns null when the type string is null or matches no known format.
		return ImageType.getImageType(this);
	}
	
	/**
	 * Get the url of image
	 * @return
	 */
	public abstract String getImageUrl();

	/**
	 * Get the url of photo with the specific options
	 * @param options - it can be: 
	 * 					- scaling options: i, cN, wN, hN
	 * 					- cropping options: d, nu, ns, ne
	 * @return
	 */
	public String getImageUrlWithOptions(String... options){
		// The options are passed through unchanged, and the base URL comes from the subclass.
		return ImagesLoaderHelper.appendAppEngineOptionsInImageUrl(getImageUrl(), options);
	}
	
	/** Image types */
	public enum ImageType {
		
		/** BMP */
		BMP,
		/** GIF */
		GIF,
		/** ICO */
		ICO,
		/** JPEG */
		JPEG,
		/** PNG */
		PNG,
		/** TIFF */
		TIFF,
		/** WEBP */
		WEBP;
		
		/**
		 * Return the enum of image
		 * @param blockImage
		 * @return
		 */
		public static ImageType getImageType(BlockContentImage blockImage) {
			return getImageType(blockImage.getImageTypeStr());
		}
		
		/**
		 * Return the enum of image
		 * @param imageTypeStr
		 * @return
		 */
		public static ImageType getImageType(String imageTypeStr) {
			// The match is a case-insensitive substring test, and the first hit wins, so order
			// matters. "image/jpeg" gives JPEG, "image/x-icon" gives ICO, and a string containing
			// both "GIF" and "PNG" gives GIF. Null or unmatched input returns null.
			if (imageTypeStr != null) {
				if (imageTypeStr.toUpperCase().contains("BMP")) {
					return BMP;
				} else if (imageTypeStr.toUpperCase().contains("GIF")) {
					return GIF;
				} else if (imageTypeStr.toUpperCase().contains("ICO")) {
					return ICO;
				} else if (imageTypeStr.toUpperCase().contains("JPG") || imageTypeStr.toUpperCase().contains("JPEG")) {
					return JPEG;
				} else if (imageTypeStr.toUpperCase().contains("PNG")) {
					return PNG;
				} else if (imageTypeStr.toUpperCase().contains("TIFF")) {
					return TIFF;
				} else if (imageTypeStr.toUpperCase().contains("WEBP")) {
					return WEBP;
				}
			}
			return null;
		}
		
	}

}
