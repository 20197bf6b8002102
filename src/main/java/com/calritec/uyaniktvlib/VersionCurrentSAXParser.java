/*
 * Parses a version XML document from a stream with SAX into a VersionInfo holding text settings
 * and five product lists. parseVersionCurrentXML creates a fresh handler per call, runs the parse
 * and returns the handler's result, or null when any exception occurs. The handler tracks open
 * elements with boolean flags, gathers text into one buffer string, and on each end tag stores
 * that string in the matching VersionInfo field or in the current Product. Products are sorted
 * into lists by the container element enclosing them. Product can be passed between Android
 * components through a Parcel.
 */
package com.calritec.uyaniktvlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCurrentSAXParser
{
	public static class Product implements Parcelable
	{
		private String					sku				= null;
	    private String					image 			= null;
	    private String 					price 			= null;
	    private String					title 			= null;
	    private Integer					type 			= null;
	   
	    /**
	     * Fields start as empty strings and type -1, so a product whose child elements are absent
	     * keeps these defaults.
	     */
	    public Product()
	    {
	    	sku = "";
	    	image = "";
	    	price = "";
	    	title = "";
	    	type = -1;
    	}
	    
	    public String getSKU()
	    {
	    	return sku;
	    }
	    
	    public String getImage()
	    {
	    	return image;
	    }

	    public String getTitle()
	    {
	    	return title;
	    }
	    
	    public Integer getType()
	    {
	    	return type;
	    }
	    
	    public void setSKU(String sku)
	    {
	    	this.sku = sku;
		}

		public void setImage(String image)
		{
			this.image = image;
		}

		public void setPrice(String price)
		{
			this.price = price;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}


		public void setType(Integer type)
		{
			this.type = type;
		}



	    @Override
	    public int describeContents()
	    {
	    	return 0;
	    }

	    /**
	     * Reads fields in exactly the order writeToParcel writes them; changing one side without
	     * the other shifts every following field.
	     */
	    public Product(Parcel in)
	    {
	    	sku = in.readString();
	        image = in.readString();
	        price = in.readString();
	        title = in.readString();
	        type = in.readInt();
	    }
	    
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(sku);
			dest.writeString(image);
			dest.writeString(price);
			dest.writeString(title);
			// writeInt unboxes type, so a null type throws here. The parser sets it only from
			// Integer.parseInt, which never yields null.
			dest.writeInt(type);
		}

	    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>()
	    {
	    	public Product createFromParcel(Parcel in)
	    	{
	    		return new Product(in);
	    	}

	        public Product[] newArray(int size)
	        {
	        	return new Product[size];
	        }
	    };
	}
	
    /**
     * Filled by the handler. The text fields stay null when the document lacks their element,
     * while all five lists start empty.
     */
    public static class VersionInfo
    {
    	private String					version							= null;				
    	private String					channelsUrl						= null;				
    	private String					userMessage						= null;
    	private String					appUrl							= null;
    	private String					discountRemainder				= null;
    	private String					boxDescription					= null;
    	
    	private ArrayList<Product> 		productList						= new ArrayList<Product>();
    	private ArrayList<Product> 		fireTvProductList				= new ArrayList<Product>();
    	private ArrayList<Product> 		androidTvProductList			= new ArrayList<Product>();
    	private ArrayList<Product> 		boxProductList					= new ArrayList<Product>();
    	private ArrayList<Product> 		huaweiProductList				= new ArrayList<Product>();
    	
    	public void addAndroidTvProduct(Product product)
    	{
    		androidTvProductList.add(product);
    	}
    	
    	public void addBoxProduct(Product product)
    	{
    		boxProductList.add(product);
    	}

    	public void addFireTvProduct(Product product)
    	{
    		fireTvProductList.add(product);
    	}

    	public void addHuaweiProduct(Product product)
    	{
    		huaweiProductList.add(product);
    	}

    	public void addProduct(Product product)
    	{
    		productList.add(product);
    	}

    	public String getAppUrl() 
    	{
			return appUrl;
		}

    	public String getBoxDescription() 
    	{
			return boxDescription;
		}
    	
    	public ArrayList<Product> getBoxProductList()
    	{
    		return boxProductList;
    	}

    	public String getChannelsUrl() 
    	{
			return channelsUrl;
		}

    	public String getDiscountRemainder() 
    	{
			return discountRemainder;
		}

    	public String getUserMessage() 
    	{
			return userMessage;
		}

    	public String getVersion() 
    	{
			return version;
		}

    	public void setAppUrl(String appUrl) 
    	{
			this.appUrl = appUrl;
		}

    	public void setBoxDescription(String boxDescription) 
    	{
			this.boxDescription = boxDescription;
		}

    	public void setChannelsUrl(String channelsUrl) 
    	{
			this.channelsUrl = channelsUrl;
		}

    	public void setDiscountRemainder(String discountRemainder) 
    	{
			this.discountRemainder = discountRemainder;
		}

    	public void setUserMessage(String userMessage) 
    	{
			this.userMessage = userMessage;
		}

    	public void setVersion(String version) 
    	{
			this.version = version;
		}
	}
    
    /**
     * Any exception is caught here, so a failed parse returns null rather than a partial result,
     * including a number error from a Type element. A missing element only leaves its field at the
     * default.
     */
    public VersionInfo parseVersionCurrentXML(InputStream inputStream)
    {
		Log.w("parseVersionCurrentXML", "Start");
    	VersionInfo versionInfo = null;
    	try
    	{
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		SAXParser sp = spf.newSAXParser();
    		XMLReader xr = sp.getXMLReader();
    		// Do not resolve external entities; ignore parsers that do not know these features
    		try
    		{
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		}
    		catch (SAXException ignored)
    		{
    		}
    		// The handler accumulates state, so each parse gets a new one.
    		VersionCurrentXMLHandler xmlHandler = new VersionCurrentXMLHandler();
    		xr.setContentHandler(xmlHandler);
    		// The handler matches on qName, which carries the plain element name with the
    		// factory's default non-namespace-aware setup.
    		xr.parse(new InputSource(inputStream));
    		versionInfo = xmlHandler.getVersionInfo();
    		Log.w("parseVersionCurrentXML", "Parse");
    	}
    	catch (Exception exc)
    	{
    		versionInfo = null;
    		Log.w("parseVersionCurrentXML", exc);
    	}
    	return versionInfo;
    }

    public class VersionCurrentXMLHandler extends DefaultHandler
    {
    	VersionInfo 					currentVersionInfo;
    	/**
    	 * Text of the element being read; cleared at the start of each field element and after
    	 * each stored field.
    	 */
    	String 							currentElementValue;
    	/**
    	 * Set at each Product start and used by the field end tags. A field end tag before any
    	 * Product finds it null and throws, which makes the parse return null.
    	 */
    	Product 						currentProduct = null;

		final String VERSION 				= "Version";
		final String CHANNELS_URL			= "ChannelsURL";
		final String USER_MESSAGE 			= "UserMessage";
		final String APP_URL 				= "AppUrl";
		final String DISCOUNT_REMAINDER 	= "DiscountRemainder";
		final String BOX_DESCRIPTION 		= "BoxDescription";
		
		final String PRODUCT 				= "Product";
		final String SKU 					= "SKU";
		final String IMAGE 					= "Image";
		final String PRICE 					= "Price";
		final String TITLE 					= "Title";
		final String TYPE 					= "Type";
		final String PRODUCTS 				= "Products";
		final String PRODUCTS_FIRETV 		= "ProductsFireTV";
		final String PRODUCTS_ANDROIDTV 	= "ProductsAndroidTV";
    	final String PRODUCTS_BOX	 		= "ProductsBox";
    	final String PRODUCTS_HUAWEI	 	= "ProductsHuawei";		
    	
		/**
		 * characters() records text only while one of these flags is true. Product fields
		 * therefore collect text only inside one of the five product containers, because field
		 * tags have no flag of their own.
		 */
		Boolean inVersion 				= false;
		Boolean inChannelsURL 			= false;
		Boolean inUserMessage 			= false;
		Boolean inAppUrl 				= false;
		Boolean inDiscountRemainder 	= false;
		Boolean inBoxDescription 		= false;
		
		Boolean inProducts 				= false;
		Boolean inFireTvProducts 		= false;
		Boolean inAndroidTvProducts		= false;
		Boolean inBoxProducts			= false;
		Boolean inHuaweiProducts		= false;

    	public VersionCurrentXMLHandler()
    	{
    		currentVersionInfo = new VersionInfo();
    		currentElementValue = "";
    		currentProduct = null;
    	}
    	
		@Override
    	public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
    		// Top-level text elements set their flag and clear the buffer. Container tags set only
    		// their flag, and field tags only clear the buffer, relying on the enclosing
    		// container's flag for text capture.
    		if (VERSION.equals(qName))
			{
    			inVersion = true;
				currentElementValue = "";
			}
			else if (CHANNELS_URL.equals(qName))
			{
				inChannelsURL = true;
				currentElementValue = "";
			}
			else if (USER_MESSAGE.equals(qName))
			{
				inUserMessage = true;
				currentElementValue = "";
			}
			else if (APP_URL.equals(qName))
			{
				inAppUrl = true;
				currentElementValue = "";
			}
			else if (DISCOUNT_REMAINDER.equals(qName))
			{
				inDiscountRemainder = true;
				currentElementValue = "";
			}
			else if (BOX_DESCRIPTION.equals(qName))
			{
				inBoxDescription = true;
				currentElementValue = "";
			}
			else if (PRODUCTS.equals(qName))
			{
				inProducts = true;
			}
			else if (PRODUCTS_FIRETV.equals(qName))
			{
				inFireTvProducts = true;
			}
			else if (PRODUCTS_ANDROIDTV.equals(qName))
			{
				inAndroidTvProducts = true;
			}
			else if (PRODUCTS_BOX.equals(qName))
			{
				inBoxProducts = true;
			}
			else if (PRODUCTS_HUAWEI.equals(qName))
			{
				inHuaweiProducts = true;
			}
			else if (PRODUCT.equals(qName))
			{
				// A new Product per start tag, so values never carry over from the previous
				// product.
				currentProduct = new Product();
			}
			else if (SKU.equals(qName))
			{
				currentElementValue = "";
			}
			else if (IMAGE.equals(qName))
			{
				currentElementValue = "";
			}
			else if (PRICE.equals(qName))
			{
				currentElementValue = "";
			}
			else if (TITLE.equals(qName))
			{
				currentElementValue = "";
			}
			else if (TYPE.equals(qName))
			{
				currentElementValue = "";
			}
    	}
    	
		@Override
    	public void endElement(String namespaceURI, String localName, String qName)
		{
			if (VERSION.equals(qName))
			{
				inVersion = false;
				// Stores the gathered text unchanged, including any surrounding whitespace.
				currentVersionInfo.setVersion(currentElementValue);
			}
			else if (CHANNELS_URL.equals(qName))
			{
				inChannelsURL = false;
				currentVersionInfo.setChannelsUrl(currentElementValue);
			}
			else if (USER_MESSAGE.equals(qName))
			{
				inUserMessage = false;
				currentVersionInfo.setUserMessage(currentElementValue);
			}
			else if (APP_URL.equals(qName))
			{
				inAppUrl = false;
				currentVersionInfo.setAppUrl(currentElementValue);
			}
			else if (BOX_DESCRIPTION.equals(qName))
			{
				inBoxDescription = false;
				currentVersionInfo.setBoxDescription(currentElementValue);
			}
			else if (DISCOUNT_REMAINDER.equals(qName))
			{
				inDiscountRemainder = false;
				currentVersionInfo.setDiscountRemainder(currentElementValue);
			}
			else if (PRODUCTS.equals(qName))
			{
				inProducts = false;
				// Container, Product and unknown end tags return early and skip the buffer reset
				// at the end. Whitespace gathered between them is cleared by the next field's
				// start tag.
				return;
			}
			else if (PRODUCTS_FIRETV.equals(qName))
			{
				inFireTvProducts = false;
				return;
			}
			else if (PRODUCTS_ANDROIDTV.equals(qName))
			{
				inAndroidTvProducts = false;
				return;
			}
			else if (PRODUCTS_BOX.equals(qName))
			{
				inBoxProducts = false;
				return;
			}
			else if (PRODUCTS_HUAWEI.equals(qName))
			{
				inHuaweiProducts = false;
				return;
			}
			else if (PRODUCT.equals(qName))
			{
				// The first open container in this order wins, so a Product nested inside Products
				// and another container goes to the main list. With no container open, the product
				// is dropped.
				if (inProducts)
					currentVersionInfo.addProduct(currentProduct);
				else if (inFireTvProducts)
					currentVersionInfo.addFireTvProduct(currentProduct);
				else if (inAndroidTvProducts)
					currentVersionInfo.addAndroidTvProduct(currentProduct);
				else if (inBoxProducts)
					currentVersionInfo.addBoxProduct(currentProduct);
				else if (inHuaweiProducts)
					currentVersionInfo.addHuaweiProduct(currentProduct);
				return;
			}
			else if (SKU.equals(qName))
			{
				currentProduct.setSKU(currentElementValue);
			}
			else if (IMAGE.equals(qName))
			{
				currentProduct.setImage(currentElementValue);
			}
			else if (PRICE.equals(qName))
			{
				currentProduct.setPrice(currentElementValue);
			}
			else if (TITLE.equals(qName))
			{
				currentProduct.setTitle(currentElementValue);
			}
			else if (TYPE.equals(qName))
			{
				// parseInt gets the raw text, so "3" gives 3, but " 3 " with whitespace throws
				// NumberFormatException and the whole parse returns null.
				currentProduct.setType(Integer.parseInt(currentElementValue));
			}
			else
				return;
			currentElementValue = "";
    	}
    	
		@Override
    	public void characters(char[] ch, int start, int length)
		{
			// SAX may split one element's text across several calls, so pieces are appended rather
			// than assigned; text arriving while no flag is set is ignored.
			if (inVersion || inChannelsURL || inUserMessage || inAppUrl || inDiscountRemainder ||
				inBoxDescription || inProducts || inFireTvProducts || inAndroidTvProducts || 
				inBoxProducts || inHuaweiProducts)
				currentElementValue = currentElementValue + new String(ch, start, length);
    	}
    	
    	/**
    	 * Complete only once parse has returned; during parsing this is the partly filled object.
    	 */
    	public VersionInfo getVersionInfo()
    	{
    		return currentVersionInfo;
    	}
    }	
}
