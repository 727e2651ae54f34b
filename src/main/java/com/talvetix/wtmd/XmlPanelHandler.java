/*
 * A SAX handler that, for each panel element, starts one of Main's GetDrawableTask downloads with
 * the image URL and the link. An absent link is passed as the empty string, and a panel with an
 * empty link opens nothing when clicked, as MainTest shows. All other elements are ignored. The
 * lists stay empty until downloads finish.
 */
package com.talvetix.wtmd;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the panel list, such as
 * &lt;panels&gt;&lt;panel image="http://.../p1.png" link="http://..."/&gt;&lt;/panels&gt;, and
 * holds the panel images and their links, which share indexes.
 */
public class XmlPanelHandler extends DefaultHandler
	{
	static final String PANEL = "panel";

	/**
	 * The activity whose GetDrawableTask downloads each panel; Main clears it when parsing ends.
	 */
	Main main;
	final ArrayList<Drawable> images = new ArrayList<Drawable>();
	final ArrayList<String> links = new ArrayList<String>();

	public XmlPanelHandler(Main main)
		{
		this.main = main;
		}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
		// qName is compared, so the element must be named exactly panel, with no namespace prefix.
		if (PANEL.equals(qName))
			{
			String link = attributes.getValue("link");
			// The task adds the image and its link to these lists when its download ends.
			main.new GetDrawableTask().execute(attributes.getValue("image"), link == null ? "" : link);
			}
		}
	}
