/*
 * Parses an XML file once, at construction, and turns every element with a given tag into a
 * SkyPackage built from its attributes. The optional maxCheckTimes attribute selects the
 * five-argument constructor.
 */
package com.obbetia.tvos.skydom;

import com.obbetia.tvos.ipcservice.ServiceDispatch.SkyPackage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 启动队列文件：每个 package 元素为一个 SkyPackage
 */
public class SkyServiceDocument {

	private final Document document;

	public SkyServiceDocument(String path) throws Exception {
		// Throws if the file is missing or the XML is malformed, so no instance exists without a
		// parsed document.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public ArrayList<Object> getItemsByName(String name) {
		ArrayList<Object> items = new ArrayList<Object>();
		// Matches elements of that tag at any depth, in document order, which sets the order of
		// the returned list.
		NodeList nodes = document.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String sName = e.getAttribute("serviceName");
			String pName = e.getAttribute("packageName");
			// An absent attribute reads as an empty string, so a missing delay makes Float.valueOf
			// throw NumberFormatException, and so does a non-numeric maxCheckTimes.
			float delay = Float.valueOf(e.getAttribute("delay"));
			String type = e.getAttribute("fixType");
			if (e.hasAttribute("maxCheckTimes")) {
				items.add(new SkyPackage(sName, pName, delay, type,
						Integer.valueOf(e.getAttribute("maxCheckTimes"))));
			} else {
				items.add(new SkyPackage(sName, pName, delay, type));
			}
		}
		return items;
	}
}
