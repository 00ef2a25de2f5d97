package com.cj.xbean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The <code>XBeanTag</code> class implements the methods that dump a source to XML Document.
 * Nested elements are not supported.
 */
public class XbeanTag extends BodyTagSupport {
  //
  // Instance Variables
  //
  private Collection collection = null;
  private Iterator iterator = null;
  private Enumeration enumeration = null;
  private Object[] array = null;
  private String name = null;
  private Object source = null;
  private String xsl = null;
  int index = 0;
  
  private Vector properties = null;

  //
  // Instance Methods
  //
  public String getName() { return name; }
  
  public void setName(String name) {
      this.name = name;
  }
  
  public void setSource(Object source) {
      this.source = source;
  }
  
  public Object getSource() {
      return source;
  }

  public void setXsl(String xsl) {
      this.xsl = xsl;
  }

  public String getXsl() {
      return xsl;
  }
  
  public void addProperty(String data) {
      // create a collection to store the property names
      if ( properties == null ) {
          properties  = new Vector(); 
      }
      // add this property
      properties.addElement(data);
  }

  /** Called after the body has completely been evaluated. */
  public int doAfterBody() throws JspException {
    // discard the body content
    BodyContent body = getBodyContent();
    if (body != null) {
      body.clearBody();
    }
    return SKIP_BODY;
  }

  /** Called when the tag is ending; writes the source out as XML. */
  public int doEndTag() throws JspException {
      // The whole document is built first, so an exception part way through writes nothing to the
      // page.
      StringBuffer out = new StringBuffer("");
      
    // read from the specified source
      if ( (source == null) && (name == null) ) {
          throw new JspException("XBean: you have to set either source or name parameters");
      }
    
      // can't have both set
      if ( (source != null) && (name != null) ) {
          throw new JspException("XBean: you have to set either source or name parameters");
      }

      if ( name != null ) {
        PageContext         ctx = pageContext;

        // try to fetch the source
        source = ctx.getAttribute(name,PageContext.PAGE_SCOPE);
        if ( source == null ) {
          source = ctx.getAttribute(name,PageContext.REQUEST_SCOPE);
        }
        if ( source == null ) {
          source = ctx.getAttribute(name,PageContext.SESSION_SCOPE);
        }
        if ( source == null ) {
          source = ctx.getAttribute(name, PageContext.APPLICATION_SCOPE);
        }

        if ( source == null ) {
          throw new JspException("XBean: could not find an attribute "+name);
        }
      }

      // do whatever is needed to get the iterator/enumeration
      tuneSource(source);
      
      // output xml header
      out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      
      // if there was an XSL stylesehet, output it
      if ( xsl != null ) {
          out.append("<?xml-stylesheet type=\"text/xsl\" href=\"");
          out.append(xsl);
          out.append("\"?>\n");
      }
      
      out.append("<rows>\n");
      
      // start loop
      while(isNext()) {
          // get the object
          Object obj = getElement();
          out.append("<row>\n");
          // With no nested property tags, each row lists every getter of the element.
          out.append(outputElement(obj,properties));
          out.append("</row>\n");
          
      }
      
      out.append("</rows>\n");
      
      // send to the page
      try {
          JspWriter pout = pageContext.getOut();
          pout.write(out.toString());
      } catch(IOException ioe) {
          throw new JspException("Could write XML data");
      }

    // clear out the data from the body evaluation.
    dropData();
    
    // continue processing the rest of the page.
    return EVAL_PAGE;
  }

  /** On release, free up any resources that we're holding onto. */
  public void release() {
    dropData();
  }

  /**
   * Must check array, enumeration and iterator in the same order as isNext, since only one of them
   * is set per source.
   */
  private Object getElement() {
    if ( array != null ) {
      if (index >= array.length) {
         return null;
      }
      Object obj = array[index];
      index++;
      return obj;
    } else if ( enumeration != null ) {
      return enumeration.nextElement();
    } else {
      return iterator.next();
    }
  }

  private boolean isNext() {
    if ( array != null ) {
      return index < array.length;
    } else if ( enumeration != null ) {
      return enumeration.hasMoreElements();
    } else {
      return iterator.hasNext();
    }
  }



   /**
    * Vector is tested before Collection because a Vector is also a Collection; it is walked
    * through elements() instead. Any other object, such as a single bean or a Map, is one row.
    */
   public void tuneSource(Object o) {
   // based on the source type, initialize some variables
       if ( o instanceof Vector ) {
      enumeration = ((Vector)o).elements();
    } else if ( o instanceof Enumeration ) {
      enumeration = (Enumeration)o;
    } else if ( o instanceof Iterator ) {
      iterator = (Iterator)o;
    } else if ( o instanceof Collection ) {
      collection  = (Collection)o;
      iterator    = collection.iterator();
    } else if ( o instanceof Object[] ) {
      array   = (Object[])o;
      index   = 0;
    } else {
      array   = new Object[] { o };
      index   = 0;
    }
   }

    /**
     * Property order follows addProperty calls, and duplicates are written twice. A null value
     * gives an empty element. Example: props [id, name] with getId() returning 7 and getName()
     * returning null give "<id>7</id><name></name>".
     */
    private String outputElement(Object o,Vector props) throws JspException {

        // sanity check
        if ( props == null ) {
            return outputAll(o);
        } else if ( props.size() == 0 ) {
            return outputAll(o);
        }

        StringBuffer out = new StringBuffer("");

        // loop thru all the properties in the element
        for(int x=0; x < props.size(); x++) {
            // get the property
            String  name = (String)props.elementAt(x);

            // output <NAME>
            out.append("<");
            out.append(name);
            out.append(">");

            Object prop = getProperty(o,name);
            if ( prop != null ) {
                out.append(escapeXml(""+prop));
            }

            //output </NAME>
            out.append("</");
            out.append(name);
            out.append(">");
        }        

        return out.toString();
    }

    /**
     * Only &, < and > are replaced; quotes pass through because values appear only as element
     * content.
     */
    private String escapeXml(String in) {
        StringBuffer out = new StringBuffer();
        for(int x=0; x < in.length(); x++) {
            char ch = in.charAt(x);
            if ( ch == '&' ) out.append("&amp;");
            else if ( ch == '<' ) out.append("&lt;");
            else if ( ch == '>' ) out.append("&gt;");
            else out.append(ch);
        }
        return out.toString();
    }

    /**
     * getMethods includes public inherited methods, so Object.getClass qualifies and every row
     * gets a "class" element. Column order is whatever getMethods returns.
     */
    private String outputAll(Object o) throws JspException {

        Vector      props;

        props = new Vector();

        // collect the bean getters of the object
        Method m[] = o.getClass().getMethods();

        if ( (m != null) && (m.length > 0) ) {

            for(int x=0; x < m.length; x++) {
                Method  method  = m[x];

                if ( validName(method) && validParams(method.getParameterTypes()) ) {
                    // Strips "get" and lowercases the next char, e.g. getFirstName gives
                    // firstName.
                    props.addElement(decapitalize(method.getName().substring(3)));
                }
            }
        }

        return outputElement(o,props);
    }


    /**
     * Hashtable and HashMap sources are read by key; any other object, including other Map types,
     * through a no-arg getter. Every lookup failure surfaces as JspException.
     */
    private Object getProperty(Object o,String name) throws JspException {

        Class       c;

        // invoke the getter method if it's a bean
        if ( o instanceof Hashtable ) {
            return ((Hashtable)o).get(name);
        } else if ( o instanceof HashMap ) {
            return ((HashMap)o).get(name);
        } else {

            try {
                c = o.getClass();
            } catch(Exception e) {
                throw new JspException("XBean: could not get class information");
            }

            Method      m;

            try {
                // "id" is looked up as getId.
                m = c.getMethod("get"+capitalize(name),null);
            } catch(Exception e) {
                throw new JspException("XBean: could not get property "+name);
            }

            if ( m == null ) {
                throw new JspException("XBean: could not get property "+name);
            }

            try {
                return m.invoke(o,null);
            } catch(Exception e) {
                throw new JspException("XBean: could not get property "+name);
            }
        }
    }

    /**
     * Expects a non-empty name; charAt(0) throws on an empty one.
     */
    private String capitalize(String in) {
        if ( in.length() == 1 ) {
            return in.toUpperCase();
        } else {
            return ""+Character.toUpperCase(in.charAt(0))+in.substring(1);
        }
    }

    private String decapitalize(String in) {
        if ( in.length() == 1 ) {
            return in.toLowerCase();
        } else {
            return ""+Character.toLowerCase(in.charAt(0))+in.substring(1);
        }
    }

    /**
     * Clears the tag attributes as well as the traversal state, so a reused instance starts with
     * no source, name, xsl or properties.
     */
    private void dropData() {
        collection  = null;
        iterator    = null;
        enumeration = null;
        array       = null;
        index       = 0;
        name        = null;
        source      = null;
        xsl         = null;
        properties  = null;
    }

    /**
     * Accepts public methods named get plus an uppercase letter: getName passes, get and getaway
     * do not.
     */
    private boolean validName(Method m) {

        String      name = m.getName();

        // check to see if it's public
        if ( (m.toString().startsWith("public ") == false) ) return false;

        // check for a minimum length
        if ( name.length() <= 3 ) return false;

        // check for a starting with get
        if ( name.startsWith("get") == false ) return false;

        // first char after get is uppercase
        if ( (name.charAt(3) >= 'A') && (name.charAt(3) <= 'Z') ) {
            // ok
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only no-argument methods count; a null array is treated as none.
     */
    private boolean validParams(Class c[]) {

        if ( c == null ) return true;

        if ( c.length == 0 ) {
            return true;
        } else {
            return false;
        }
    }
}
