/*
 * Wraps JAXP DOM parsing, serialization, SAX output handlers and StAX readers, and turns their
 * failures into QuararixException with XML_ERROR. parse and parseInputSource use a per-thread
 * DocumentBuilder built from one lazily created, shared factory that has external entities and
 * external DTD loading switched off and secure processing on. The save methods serialize any Node
 * through a lazily created shared TransformerFactory. loadObject copies child elements onto an
 * object's setters by reflection, reading values through getTextContent. The two DTD-aware parse
 * methods build a fresh builder per call with their own entity resolver and an error handler that
 * aborts on warnings as well.
 */
package quararix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;

/**
 * xml解析与获取工具方法
 * 
 */
public final class XmlUtility {

    /**
     * Receives warnings when a factory feature cannot be set, and errors raised while loadObject
     * sets a property.
     */
    private static final Logger LOG = Logger.getLogger(XmlUtility.class);

    /**
     * All members are static, so instances are not needed.
     */
    private XmlUtility() {}

    /**
     * 将document保存为字符串
     * 
     * @param doc
     * @return
     */
    public static String save(Node doc) {
        // Serializes into an in-memory writer and returns its whole contents. No output properties
        // are set, so the transformer's defaults govern formatting.
        StringWriter strout = new StringWriter();
        save(doc, new StreamResult(strout));
        return strout.toString();
    }

    /**
     * 将document保存到OutputStream中
     * 
     * @param doc
     * @param os
     */
    public static void save(Node doc, OutputStream os) {
        // Writes through the same path to the caller's stream and leaves the stream open.
        save(doc, new StreamResult(os));
    }

    /**
     * With no stylesheet, newTransformer gives an identity transform that copies the node
     * unchanged into the result. A new Transformer is made on each call, while the factory is
     * reused.
     */
    protected static void save(Node doc, Result result) {
        try {
            // Created on the first save and kept for every later call.
            if (transFact == null) {
                transFact = TransformerFactory.newInstance();
            }
            Transformer trans = transFact.newTransformer();
            trans.transform(new DOMSource(doc), result);
        } catch (TransformerConfigurationException ex) {
            // TransformerConfigurationException extends TransformerException, so its catch has to
            // come before the broader one for the code to compile.
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (TransformerException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }

    /**
     * A null string returns null instead of throwing. Trimming drops leading whitespace, because
     * text before an XML declaration would make the parse fail.
     */
    public static Document parse(String xml) {
        if (xml == null) {
            return null;
        }
        // The per-thread builder from getDocumentBuilder does the actual parsing.
        return parseInputSource(new InputSource(new StringReader(xml.trim())));
    }

    /**
     * A null stream returns null, matching the String overload.
     */
    public static Document parse(InputStream is) {
        if (is == null) {
            return null;
        }
        return parseInputSource(new InputSource(is));
    }

    /**
     * 解析xml，返回xml对应的document对象
     * 
     * @param is
     * @return
     */
    public static Document parseInputSource(InputSource is) {
        // Every failure is rethrown as unchecked QuararixException with XML_ERROR, so callers
        // handle a single exception type.
        try {
            return getDocumentBuilder().parse(is);
        } catch (ParserConfigurationException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (IOException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (SAXException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (NullPointerException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }

    /**
     * Each thread keeps its own DocumentBuilder, shared by parse and newDocument on that thread,
     * until removeDocumentBuilderFromThread clears it.
     */
    private static ThreadLocal<DocumentBuilder> documentBuilder = new ThreadLocal<DocumentBuilder>();
    /**
     * Configured once in getDocumentBuilderFactory and shared by all threads' builders.
     */
    private static DocumentBuilderFactory documentBuilderFactory = null;
    /**
     * Shared by the save methods and created on first use.
     */
    private static TransformerFactory transFact = null;

    /**
     * Synchronized on the class, so the lazy factory setup in getDocumentBuilderFactory, its only
     * caller, runs for one thread at a time. The builder it returns is still per thread.
     */
    private static synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // 每个线程复用一个documentBuilder
        DocumentBuilder builder = documentBuilder.get();
        // The first call on a thread creates and stores a builder; later calls on that thread
        // reuse it.
        if (builder == null) {
            builder = getDocumentBuilderFactory().newDocumentBuilder();
            documentBuilder.set(builder);
        }
        return builder;
    }

    /**
     * Clears only the calling thread's builder; the next parse on that thread creates a new one.
     * On pooled threads the builder otherwise stays attached to the thread.
     */
    public static void removeDocumentBuilderFromThread() {
        documentBuilder.remove();
    }

    private static DocumentBuilderFactory getDocumentBuilderFactory() {
        if (documentBuilderFactory == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止解析外部实体
            try {
                // If the parser rejects one of these features, the catch logs it and the remaining
                // setFeature calls in this block are skipped. XInclude and secure processing are
                // still applied afterwards.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                LOG.warn(e.getMessage(), e);
            }
            factory.setXIncludeAware(false);
            enableEntityLimits(factory);
            // The field is assigned only after the factory is fully configured, so no builder
            // comes from a half-set factory.
            documentBuilderFactory = factory;
        }
        return documentBuilderFactory;
    }

    /**
     * Turns on secure processing, which caps entity expansion. Failure is logged only and parsing
     * goes on without it. The shared factory and both DTD variants call this.
     */
    private static void enableEntityLimits(DocumentBuilderFactory factory) {
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * Creates an empty Document from the calling thread's cached builder.
     */
    public static Document newDocument() {
        try {
            return getDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }

    /**
     * 获取子元素
     * 
     * @param parent
     * @param name
     * @return
     */
    public static Element getChildElementByTagName(Element parent, String name) {
        // Checks direct children only, not deeper descendants, and compares the full node name
        // including any prefix. The first match in document order wins; a null parent or no match
        // gives null.
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same exact-name test as above but collects every match in document order. It never
     * returns null, only an empty list.
     */
    public static List<Node> getChildNodesByTagName(Element parent, String name) {
        List<Node> nodes = new ArrayList<Node>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /**
     * cdv:Name 根据不带前缀的标签名获取元素
     * 
     * @param parent
     * @param name
     * @return
     */
    public static Element getChildElementByTagNameSuffix(Element parent, String name) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // This is a plain suffix test with no check for a colon. "Name" matches
                // "cdv:Name", but it also matches "FirstName".
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().endsWith(name)) {
                    return (Element) node;
                }
            }
        }
        return null;

    }

    /**
     * 根据属性名后缀获取属性值
     * 
     * @param element
     * @param name
     * @return
     */
    public static String getAttributeByNameSuffix(Element element, String name) {
        // A null element or no match gives an empty string, not null. The first attribute in the
        // map's iteration order whose name ends with the suffix wins.
        if (element == null) {
            return "";
        }
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            Node attr = attrs.item(i);
            if (attr.getNodeName().endsWith(name)) {
                return attr.getNodeValue();
            }
        }
        return "";

    }

    /**
     * Any null argument makes this a silent no-op.
     */
    public static void addAttribute(AttributesImpl attrs, String qName, String value) {
        if (attrs == null || qName == null || value == null) {
            return;
        }
        // An existing attribute with the same qName is overwritten in place instead of duplicated.
        // The namespace URI, local name and type are left empty.
        int index = attrs.getIndex(qName);
        if (index == -1) {
            attrs.addAttribute("", "", qName, "", value);
        } else {
            attrs.setAttribute(index, "", "", qName, "", value);
        }
    }
    
    public static void addAttribute(AttributesImpl attrs, String name, Enum value) {
        // Writes the constant's name(); a null enum becomes null, so no attribute is added.
        addAttribute(attrs, name, value == null ? null : value.name());
    }

    public static TransformerHandler newTransformerHandler(OutputStream out) {
        try {
            // The caller drives the SAX events, such as startDocument through endDocument, and the
            // handler serializes them to out.
            TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
            handler.setResult(new StreamResult(out));
            return handler;
        } catch (TransformerConfigurationException e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        } catch (TransformerFactoryConfigurationError e) {
            // TransformerFactoryConfigurationError is an Error thrown when no factory can be
            // created; it is wrapped the same way.
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        }
    }

    /**
     * 自定义输出属性
     * 
     * @param out
     * @param outputProperties
     * @return
     */
    public static TransformerHandler newTransformerHandler(OutputStream out, Map<String, String> outputProperties) {
        try {
            TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
            if (outputProperties != null) {
                // Each entry becomes an output property before the result is attached, for example
                // OutputKeys.INDENT mapped to "yes". A null map behaves like the plain variant.
                // setOutputProperty throws IllegalArgumentException for an unrecognised name,
                // which these catches do not cover.
                for (String name : outputProperties.keySet()) {
                    String value = outputProperties.get(name);
                    handler.getTransformer().setOutputProperty(name, value);
                }
            }
            handler.setResult(new StreamResult(out));
            return handler;
        } catch (TransformerConfigurationException e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR,e);
        }
    }

    /**
     * 指定编码
     * 
     * @param out
     * @param encoding
     * @return
     */
    public static TransformerHandler newTransformerHandler(OutputStream out, String encoding) {
        try {
            TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
            // Sets both the encoding named in the output declaration and the byte encoding written
            // to out, for example "UTF-8".
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, encoding);
            handler.setResult(new StreamResult(out));
            return handler;
        } catch (TransformerConfigurationException e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        }
    }
    
    /**
     * 指定写入Writer的TransformerHandler
     * @param writer
     * @return
     */
    public static TransformerHandler newTransformerHandler(Writer writer) {
        try {
            TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
            // Characters go to the writer, so any byte encoding is up to the writer itself.
            handler.setResult(new StreamResult(writer));
            return handler;
        } catch (TransformerConfigurationException e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, e);
        }
    }

    /**
     * Created on first use and shared by every newTransformerHandler overload.
     */
    private static SAXTransformerFactory saxTransformerFactory = null;

    private static SAXTransformerFactory getSAXTransformerFactory() {
        if (saxTransformerFactory == null) {
            // newInstance is declared to return TransformerFactory, so the cast is needed to reach
            // newTransformerHandler.
            saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        }
        return saxTransformerFactory;
    }

    /**
     * 把element中子元素的值通过obj的set方法设置到obj中。
     * 子元素名（以“-”分隔）转换为驼峰形式的set方法名，例如show-limit对应setShowLimit。
     * 支持的参数类型：int、String、枚举、带注解@EnumClass的类型、Map、List、boolean，其他类型按子对象递归加载。
     * 
     * @param element
     * @param obj
     * @return obj
     */
    public static Object loadObject(Element element, Object obj) {
        // A null element returns obj unchanged. obj itself must not be null, because getClass is
        // called on it next.
        if (element == null) {
            return obj;
        }
        Class clz = obj.getClass();
        // Public methods, including inherited ones, are keyed by name only. For overloaded names,
        // whichever comes last in getMethods order is kept, and that order is unspecified.
        Method[] methods = clz.getMethods();
        Map<String, Method> map = new HashMap<String, Method>();
        for (Method method : methods) {
            map.put(method.getName(), method);
        }
        // Only element children are mapped; text, comments and other nodes between them are
        // ignored.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                // 把name转换为驼峰标识
                StringBuilder buff = new StringBuilder();
                buff.append("set");
                int lastIndex = 0;
                int index = -1;
                // Each dash-separated part gets its first letter upper-cased. For "show-limit",
                // the first pass finds '-' at 4 and appends "Show", and lastIndex becomes 5; the
                // next search returns -1 and breaks. The line after the loop then appends "Limit",
                // giving setShowLimit. A name with no dash, such as "timeout", skips the loop and
                // gives setTimeout.
                do {
                    index = name.indexOf('-', lastIndex);
                    if (index < 0) {
                        break;
                    }                                        
                    buff.append(Character.toUpperCase(name.charAt(lastIndex))).append(name, lastIndex + 1, index);
                    lastIndex = index + 1;
                } while (index >= 0);
                // For a name ending in '-', such as "a-", lastIndex equals the length, so charAt
                // throws StringIndexOutOfBoundsException, which this method does not catch.
                buff.append(Character.toUpperCase(name.charAt(lastIndex))).append(name, lastIndex + 1, name.length());
                Method method = map.get(buff.toString());    
                // An element with no matching setter, or with a setter that does not take exactly
                // one parameter, is skipped silently.
                if (method != null) {
                    Class[] params = method.getParameterTypes();
                    if (params.length == 1) {
                        Class paramClz = params[0];
                        try {
                            if (paramClz == int.class) {
                                String text = getTextContent(node);
                                // Null or empty text leaves the current value untouched.
                                // Non-numeric text throws NumberFormatException, which the catch
                                // below logs.
                                if (!StringUtil.isNullOrEmpty(text))
                                    method.invoke(obj, Integer.valueOf(text));
                            } else if (paramClz == String.class) {
                                // The raw text content is passed on without trimming.
                                method.invoke(obj, getTextContent(node));
                            } else if (paramClz.isEnum()) {
                                // The text is upper-cased and looked up as a constant name, so
                                // "fast" selects FAST. Types annotated with EnumClass instead have
                                // their static valueOf(String) called with the text unchanged.
                                method.invoke(obj, Enum.valueOf(paramClz, getTextContent(node).toUpperCase()));
                            } else if (paramClz.getAnnotation(EnumClass.class) != null) {
                                // 枚举
                                method.invoke(obj, paramClz.getMethod("valueOf", String.class).invoke(null,getTextContent(node)));
                            } else if (paramClz == Map.class) {
                                // map类型，map只支持set<String,String>
                                Map<String, String> mapValue = new HashMap<String, String>();
                                // Reads the key and value attributes of each child element, for
                                // example an entry with key "a" and value "1". DOM returns an
                                // empty string for a missing attribute, and a repeated key keeps
                                // its last value.
                                for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element childElement = (Element) childNode;
                                        String key = childElement.getAttribute("key");
                                        String value = childElement.getAttribute("value");
                                        mapValue.put(key, value);
                                    }
                                }
                                method.invoke(obj, mapValue);
                            } else if (paramClz == List.class) {
                                // list类型
                                List<String> values = new ArrayList<String>();
                                // Collects the text of each child element in order, whatever the
                                // child tags are named.
                                for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element childElement = (Element) childNode;
                                        String value = getTextContent(childElement);
                                        values.add(value);
                                    }
                                }
                                method.invoke(obj, values);
                            } else if (paramClz == boolean.class) {
                                // parseBoolean gives true only for "true" in any letter case;
                                // anything else, including padded text such as " true", gives
                                // false.
                                method.invoke(obj, Boolean.parseBoolean(getTextContent(node)));
                            } else {
                                // 子对象
                                Object value = loadObject((Element) node, paramClz.newInstance());
                                method.invoke(obj, value);
                            }
                        } catch (Exception e) {
                            // A failure in one property is logged and the loop goes on to the next
                            // element, so obj can end up partly loaded.
                            LOG.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return obj;
    }

    /**
     * 取节点文本
     * 
     * @param element
     * @return
     */
    public static String getTextContent(Node element) {
        // A null node returns null; getTextContents relies on this to skip entries.
        if (element == null) {
            return null;
        }
        try {
            // getTextContent belongs to DOM Level 3. With an older DOM implementation the call
            // raises one of the two linkage errors caught below.
            return element.getTextContent();
        } catch (AbstractMethodError e) {
            StringBuilder buff = new StringBuilder();
            // The fallback joins only the direct text and CDATA children, so text inside nested
            // elements is left out, whereas getTextContent includes every descendant.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    buff.append(node.getNodeValue());
                }
            }
            return buff.toString();
        } catch (NoSuchMethodError e) {
            StringBuilder buff = new StringBuilder();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    buff.append(node.getNodeValue());
                }
            }
            return buff.toString();
        }
    }

    /**
     * 取多个相同名称的标签的内容
     * 
     * @param nodes
     * @return
     */
    public static List<String> getTextContents(List<Node> nodes) {
        // A null list gives an empty list. Only null nodes produce null content, and those are
        // skipped.
        List<String> contents = new ArrayList<String>();
        if (nodes != null) {
            for (Node node : nodes) {
                String content = getTextContent(node);
                if (content != null) {
                    contents.add(content);
                }
            }
        }
        return contents;
    }

    /**
     * 设置节点文本
     * 
     * @param element
     * @param textContent
     */
    public static void setTextContent(Element element, String textContent) {
        try {
            // Replaces every child of the element with this text.
            element.setTextContent(textContent);
        } catch (AbstractMethodError e) {
            /* 不支持此方法时使用代替方法 */
            while (element.hasChildNodes())
                element.removeChild(element.getFirstChild());
            // The fallback reproduces that result by removing all children and appending one new
            // text node.
            Text text = element.getOwnerDocument().createTextNode(textContent);
            element.appendChild(text);
        } catch (NoSuchMethodError e) {
            /* 不支持此方法时使用代替方法 */
            while (element.hasChildNodes()) {
                element.removeChild(element.getFirstChild());
            }
            Text text = element.getOwnerDocument().createTextNode(textContent);
            element.appendChild(text);
        }
    }

    /**
     * 解析xml，指定dtd,以字节流方式传入
     * 
     * @param xmlStream
     * @param dtdStream
     * @return
     */
    public static Document parseWithDTD(final InputStream xmlStream, final InputStream dtdStream) {
        try {
            // A fresh factory is built on each call instead of the shared one, and only secure
            // processing is applied to it.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            enableEntityLimits(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    // Every external entity lookup, whatever its public or system id, is answered
                    // with the caller's DTD stream. The ids are copied so that relative references
                    // inside the DTD resolve against them.
                    InputSource in = new InputSource(dtdStream);
                    in.setPublicId(publicId);
                    in.setSystemId(systemId);
                    return in;
                }
            });
            // This handler throws on warnings as well as errors, so any parser diagnostic aborts
            // the parse with an unchecked QuararixException.
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void error(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

                @Override
                public void warning(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

            });
            InputSource in = new InputSource(xmlStream);
            // Gives the document a base system id for resolving relative DOCTYPE ids; the resolver
            // above ignores it.
            in.setSystemId("extension");// 任意值
            return builder.parse(in);
        } catch (ParserConfigurationException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (IOException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (SAXException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (NullPointerException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }
    
    /**
     * 解析xml，忽略dtd,以字节流方式传入。
     * <!DOCTYPE>不是必须的，若xml中存在<!DOCTYPE>，为了解析xml正常，所以要忽略dtd。
     * 
     * @param xmlStream
     * @return
     */
    public static Document parseIgnoreDTD(final InputStream xmlStream) {
        // Same setup as parseWithDTD, but without a caller-supplied DTD.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            enableEntityLimits(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    // Any external entity, including the DOCTYPE's DTD, resolves to a document
                    // that holds only an XML declaration. The DTD is therefore never fetched and
                    // adds no declarations, so entities defined only in it stay undefined.
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void error(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

                @Override
                public void warning(SAXParseException exception) throws SAXException {
                    throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
                }

            });
            InputSource in = new InputSource(xmlStream);
            // Without a system id, relative references have no base, but every lookup is answered
            // by the resolver above anyway.
            return builder.parse(in);
        } catch (ParserConfigurationException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (IOException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (SAXException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (NullPointerException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }

    /**
     * 将xml解析为XMLEventReader
     * 
     * @param xml
     * @return
     */
    public static XMLEventReader parseToXMLEventReader(String xml) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are switched off on a factory created for each call.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The reader pulls events lazily, so most malformed content is reported later, while
            // events are read, and not wrapped here.
            return factory.createXMLEventReader(new StringReader(xml));
        } catch (FactoryConfigurationError ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (XMLStreamException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }

    /**
     * 将xml解析为XMLEventReader
     * 
     * @param in
     * @return
     */
    public static XMLEventReader parseToXMLEventReader(InputStream in) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The parser detects the byte encoding from the stream itself.
            return factory.createXMLEventReader(in);
        } catch (FactoryConfigurationError ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        } catch (XMLStreamException ex) {
            throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
        }
    }
}
