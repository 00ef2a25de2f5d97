package com.cj.xbean;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GetPropertyTag extends BodyTagSupport {
    /**
     * Each body becomes one property name on the enclosing XbeanTag after trimming; an empty or
     * missing body adds an empty name.
     */
    public int doAfterBody() throws JspException {
        // find the enclosing XBean tag
        XbeanTag parent = (XbeanTag) findAncestorWithClass(this, XbeanTag.class);

        // This tag only works nested inside an XbeanTag.
        if (parent == null) {
            throw new JspException("Could not find ancestor XBean");
        }

        BodyContent body = getBodyContent();
        String data = "";
        if (body != null) data = body.getString();
        // trim and add the value as a property of the parent tag
        
         parent.addProperty(data.trim());

        // clear out the body
        if (body != null) {
            body.clearBody();
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // clean up memory
        dropData();

        return EVAL_PAGE;
    }

    public void release() {
        dropData();
    }

    private void dropData() {
    }
}
