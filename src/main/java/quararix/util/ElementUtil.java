/*
 * Static DOM helpers that find a direct child element by tag name, and that read or replace an
 * element's first child as text.
 */
package quararix.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 提供方便的针对XML元素(Element)操作的静态方法
 */
public final class ElementUtil {
	private ElementUtil() {
	}

	/**
	 * 根据标签名查找子标签
	 * 
	 * @param parent
	 *            父标签元素
	 * @param name
	 *            要查找的标签名
	 * @return 如果找到则返回子标签元素，否则返回null
	 */
	public static Element getChildElementByTagName(Element parent, String name) {
		// Scans direct children only, not deeper descendants, and returns the first match in
		// document order.
		for (Node node = parent.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equals(name))
				return (Element) node;
		}

		return null;
	}

	/**
	 * 修改元素的节点值
	 */
	public static void updateElementValue(Document doc, Element el, String value) {
		if (value == null)
			return;

		// Only the first child is replaced, and any later children stay. A null value leaves the
		// element untouched.
		Node childNode = el.getFirstChild();
		if (childNode == null) {
			el.appendChild(doc.createTextNode(value));
		} else {
			el.replaceChild(doc.createTextNode(value), childNode);
		}
	}

	/**
	 * 获取元素的节点值
	 */
	public static String getElementValue(Element el) {
		// If the first child is an element rather than text, its node value is null and "" is
		// returned.
		Node childNode = el.getFirstChild();

		if (childNode != null && childNode.getNodeValue() != null)
			return childNode.getNodeValue().trim();
		else
			return "";
	}
}
