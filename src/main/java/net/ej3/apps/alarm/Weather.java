/*
 * Holds one location's current weather and refreshes it from Weather Underground's
 * current-observation XML feed. update skips the request while the last successful fetch is
 * younger than the given lifespan. Otherwise a background thread downloads and parses the XML,
 * copies station, location and observation values into the public fields, computes the station
 * distance and the km/h wind speed, and decodes a drawable for the icon name. A parse failure
 * returns early and may leave some fields already overwritten; filled becomes true only at the end
 * of a complete pass.
 */
package net.ej3.apps.alarm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Weather {

	public static String[] CONDITION_ICONS = new String[]{"chanceflurries", "chancerain",
			"chancesleet", "chancesnow", "chancetstorms", "mostlycloudy", "mostlysunny",
			"partlycloudy", "partlysunny", "clear", "cloudy", "flurries", "fog", "hazy", "rain",
			"sleet", "snow", "sunny", "tstorms", "unknown"};

	// Public fields
	public boolean filled = false;
	/**
	 * Set only after a complete successful parse, so a failed fetch is retried on the next update
	 * call whatever the lifespan.
	 */
	public long timeLastRequest = 0;
	// Weather observation information
	public long observationTime = 0;
	// Requested location information
	public double geoLatitude = 0.0;
	public double geoLongitude = 0.0;
	public String geoCountryIso = "";
	public String geoStateIso = "";
	public String geoState = "";
	public String geoCity = "";
	// Station location information
	public double geoLatitudeStation = 0.0;
	public double geoLongitudeStation = 0.0;
	public String geoCountryIsoStation = "";
	public String geoStateStation = "";
	public String geoCityStation = "";
	public long geoDistance = 0;
	// Current weather observation
	public int tempF = 0;
	public int tempC = 0;
	public int humidity = 0;
	public int pressure = 0;
	public int windMph = 0;
	public int windKmh = 0;
	public String windDir = "";
	public int windDegrees = 0;
	public String weatherText = "";
	public String icon = "";
	public Bitmap iconBitmap = null;

	// Return the text in an XML node or an empty string
	public static final String getNodeText(Node nodeValue) {
		// Returns the first direct text child only, so text inside nested child elements is not
		// collected; a null node or one without children yields an empty string.
		if ((nodeValue != null) && (nodeValue.hasChildNodes())) {
			Node node = nodeValue.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.TEXT_NODE) {
					return node.getNodeValue();
				}
				node = node.getNextSibling();
			}
		}
		return "";
	}

	// Convert text to an XML document
	private static Document parseXml(String responseText) {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse document type declarations where the parser supports it
		try {
			// The feature name is parser-specific; a parser that does not know it throws, and that
			// is ignored so parsing goes on with default settings.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			final InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(responseText));
			// Any configuration, structure or I/O failure is logged and yields null, which update
			// treats as no data.
			return db.parse(is);
		} catch (ParserConfigurationException e) {
			Tools.logMessage(
					"Weather.XMLfromString", "XML parse error: " + e.getMessage(), true, true);
		} catch (SAXException e) {
			Tools.logMessage("Weather.XMLfromString",
					"Wrong XML file structure: " + e.getMessage(), true, true);
		} catch (IOException e) {
			Tools.logMessage(
					"Weather.XMLfromString", "I/O exeption: " + e.getMessage(), true, true);
		}
		return null;
	}

	// Constructor
	public Weather(double latitude, double longitude) {
		filled = false;
		// The coordinates are narrowed to float precision before being stored as double, dropping
		// digits beyond about seven significant figures; these values go into the request URL.
		geoLatitude = (float) latitude;
		geoLongitude = (float) longitude;
	}

	// Public methods
	public String describe() {
		final StringBuilder ret = new StringBuilder();
		ret.append("isFilled: " + filled);
		if (filled) {
			ret.append("\ntimeLastRequest: " +
					Tools.formatTimeCode(timeLastRequest, 6) + " [" +
					Tools.formatTime(timeLastRequest, "%H:%Mh") + "]");
			ret.append("\ntimeObservation: " +
					Tools.formatTimeCode(observationTime, 6) + " [" +
					Tools.formatTime(observationTime, "%H:%Mh") + "]");
			ret.append("\ngeoLatitude: " + geoLatitude + " [" +
					Tools.formatCoordinate(geoLatitude, "North", "South", true) + "]");
			ret.append("\ngeoLongitude: " + geoLongitude + " [" +
					Tools.formatCoordinate(geoLongitude, "East", "West", true) + "]");
			ret.append("\ngeoCountryISO: " + geoCountryIso);
			ret.append("\ngeoStateISO: " + geoStateIso);
			ret.append("\ngeoState: " + geoState);
			ret.append("\ngeoCity: " + geoCity);
			ret.append("\ngeoLatitudeStation: " + geoLatitudeStation + " [" +
					Tools.formatCoordinate(geoLatitudeStation, "North", "South", true) + "]");
			ret.append("\ngeoLongitudeStation: " + geoLongitudeStation + " [" +
					Tools.formatCoordinate(geoLongitudeStation, "East", "West", true) + "]");
			ret.append("\ngeoCountryISOStation: " + geoCountryIsoStation);
			ret.append("\ngeoStateStation: " + geoStateStation);
			ret.append("\ngeoCityStation: " + geoCityStation);
			ret.append("\ngeoDistance: " + geoDistance + "m");
			ret.append("\nwthTemperatureF: " + tempF + "ºF");
			ret.append("\nwthTemperatureC: " + tempC + "ºC");
			ret.append("\nwthHumidity: " + humidity + "%");
			ret.append("\nwthPressure: " + pressure + "mb");
			ret.append("\nwthWindSpeedMPH: " + windMph);
			ret.append("\nwthWindSpeedKmH: " + windKmh);
			ret.append("\nwthDirCompass: " + windDir);
			ret.append("\nwthDirDegrees: " + windDegrees);
			ret.append("\nwthString: " + weatherText);
			ret.append("\nwthIcon: " + icon);
		}
		return ret.toString();
	}

	@SuppressWarnings("ConstantConditions")
	public void update(long dataLifeSpan) {
		// Check data set lifespan
		if (Math.abs(System.currentTimeMillis() - timeLastRequest) < dataLifeSpan) {
			return;
		}
		// Retrieve data in a new thread
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Fetch a full weather data set from the Internet
						final String wuRequest = "http://api.wunderground.com/auto/wui/geo/" +
								"WXCurrentObXML/index.xml?query=" + geoLatitude + "," + geoLongitude;
						final String weatherUndergroundXml = Tools.fetchText(wuRequest);
						if (weatherUndergroundXml == null) {
							return;
						}
						// Process the received data
						final Document xmlDoc = Weather.parseXml(weatherUndergroundXml);
						if (xmlDoc == null) {
							return;
						}
						// All-data list
						final Node xmlRoot = xmlDoc.getDocumentElement();
						if ((xmlRoot == null) ||
								!("current_observation".equalsIgnoreCase(xmlRoot.getNodeName()))) {
							return;
						}
						// Parse weather data group: weather station
						NodeList nodeList = xmlDoc.getElementsByTagName("observation_location");
						Node nodeObservationLocation = nodeList.item(0);
						nodeList = (nodeObservationLocation == null) ? null : nodeObservationLocation.getChildNodes();
						if (nodeList == null) {
							return;
						}
						try {
							// Children are scanned in reverse, so when a name repeats, the first
							// occurrence is written last and wins. Whitespace text children get
							// names such as #text and match none of the tests.
							for (int i = nodeList.getLength() - 1; i >= 0; i--) {
								final String nodeName = nodeList.item(i).getNodeName();
								String nodeValue = getNodeText(nodeList.item(i));
								if ("city".equalsIgnoreCase(nodeName)) {
									geoCityStation = nodeValue;
								} else if ("state".equalsIgnoreCase(nodeName)) {
									geoStateStation = nodeValue;
								} else if ("country_iso3166".equalsIgnoreCase(nodeName)) {
									geoCountryIsoStation = nodeValue;
								} else if ("latitude".equalsIgnoreCase(nodeName)) {
									geoLatitudeStation = Double.parseDouble(nodeValue);
								} else if ("longitude".equalsIgnoreCase(nodeName)) {
									geoLongitudeStation = Double.parseDouble(nodeValue);
								}
							}
						} catch (Exception e) {
							Tools.logMessage("Weather.update",
									"observationNodeList: " + e.getMessage(), true, false);
							return;
						}
						// Parse weather data group: requested geolocation
						nodeList = xmlDoc.getElementsByTagName("display_location");
						Node nodeDisplayLocation = nodeList.item(0);
						nodeList = (nodeDisplayLocation == null) ? null : nodeDisplayLocation.getChildNodes();
						if (nodeList == null) {
							return;
						}
						try {
							for (int i = nodeList.getLength() - 1; i >= 0; i--) {
								final String nodeName = nodeList.item(i).getNodeName();
								String nodeValue = getNodeText(nodeList.item(i));
								if ("city".equalsIgnoreCase(nodeName)) {
									geoCity = nodeValue;
								} else if ("state".equalsIgnoreCase(nodeName)) {
									geoStateIso = nodeValue;
								} else if ("state_name".equalsIgnoreCase(nodeName)) {
									geoState = nodeValue;
								} else if ("country_iso3166".equalsIgnoreCase(nodeName)) {
									geoCountryIso = nodeValue;
								} else if ("latitude".equalsIgnoreCase(nodeName)) {
									// These overwrite the constructor's coordinates, so later
									// requests and the distance below use the feed's location.
									geoLatitude = Double.parseDouble(nodeValue);
								} else if ("longitude".equalsIgnoreCase(nodeName)) {
									geoLongitude = Double.parseDouble(nodeValue);
								}
							}
						} catch (Exception e) {
							Tools.logMessage("Weather.update",
									"displayNodeList: " + e.getMessage(), true, false);
							return;
						}
						// Parse weather data group: observation fields
						nodeList = xmlRoot.getChildNodes();
						if (nodeList == null) {
							return;
						}
						try {
							for (int i = nodeList.getLength() - 1; i >= 0; i--) {
								final String nodeName = nodeList.item(i).getNodeName();
								String nodeValue = getNodeText(nodeList.item(i));
								if ("observation_epoch".equalsIgnoreCase(nodeName)) {
									// observation_epoch is in seconds; 1300000000 becomes
									// 1300000000000 milliseconds.
									observationTime = Long.parseLong(nodeValue) * 1000;
								} else if ("temp_f".equalsIgnoreCase(nodeName)) {
									tempF = Math.round(Float.parseFloat(nodeValue));
								} else if ("temp_c".equalsIgnoreCase(nodeName)) {
									tempC = Math.round(Float.parseFloat(nodeValue));
								} else if ("relative_humidity".equalsIgnoreCase(nodeName)) {
									// The percent sign is stripped first, so "65%" gives 65; a
									// decimal value would throw and end the update.
									humidity = Integer.parseInt(nodeValue.replace("%", ""));
								} else if ("pressure_mb".equalsIgnoreCase(nodeName)) {
									pressure = Math.round(Float.parseFloat(nodeValue));
								} else if ("wind_mph".equalsIgnoreCase(nodeName)) {
									windMph = Math.round(Float.parseFloat(nodeValue));
								} else if ("wind_dir".equalsIgnoreCase(nodeName)) {
									windDir = nodeValue;
								} else if ("wind_degrees".equalsIgnoreCase(nodeName)) {
									windDegrees = Integer.parseInt(nodeValue);
								} else if ("weather".equalsIgnoreCase(nodeName)) {
									weatherText = nodeValue;
								} else if ("icon".equalsIgnoreCase(nodeName)) {
									// Lowercased because it becomes part of a drawable resource
									// name below.
									icon = nodeValue.toLowerCase();
								}
							}
						} catch (Exception e) {
							Tools.logMessage("Weather.update",
									"fullNodeList: " + e.getMessage(), true, false);
							return;
						}
						// Calculate distance between the requested geolocation
						// and the weather station
						final float[] distanceResults = new float[8];
						Location.distanceBetween(
								geoLatitude, geoLongitude,
								geoLatitudeStation, geoLongitudeStation, distanceResults);
						geoDistance = Math.round(distanceResults[0]);
						// Setting speed units
						windKmh = Math.round(windMph * 1.609344f);
						timeLastRequest = System.currentTimeMillis();
						// Setting icon
						if (iconBitmap != null) {
							iconBitmap.recycle();
						}
						iconBitmap = null;
						// Looks up icon_weather_<icon> in the app package at runtime; an unmatched
						// name yields 0 and falls back to the unknown-weather drawable.
						// AppData.appContext must be set before this thread runs.
						int iconId = AppData.appContext.getResources().getIdentifier(
								"icon_weather_" + icon, "drawable", "net.ej3.nightalarmclock");
						if (iconId == 0) {
							iconId = R.drawable.icon_weather_unknow;
						}
						iconBitmap = BitmapFactory.decodeResource(
								AppData.appContext.getResources(), iconId);
						// Set last, so describe() lists all fields only after one complete pass; a
						// later failed update leaves it true.
						filled = true;
					}
				}
		).start();
	}
}
