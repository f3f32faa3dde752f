/*
 * Creates the instruction object for an element in the Saxon extension namespace from its local
 * name. The name is matched exactly and case-sensitively against a fixed set of names. Each match
 * returns a newly constructed instruction. A name outside that set is passed on to the base
 * SaxonElementFactory.FACTORY, so a name handled here never reaches the base factory.
 */
package com.welromex.ee.trans;

import com.welromex.ee.xtupdate.SaxonChange;
import com.welromex.ee.xtupdate.SaxonDelete;
import com.welromex.ee.xtupdate.SaxonInsert;
import com.welromex.ee.xtupdate.SaxonRename;
import com.welromex.ee.xtupdate.SaxonReplace;
import com.welromex.ee.xtupdate.SaxonUpdate;
import com.welromex.xsltextn.ExtensionElementCreator;
import com.welromex.xsltextn.style.SaxonAssign;
import com.welromex.xsltextn.style.SaxonDeepUpdate;
import com.welromex.xsltextn.style.SaxonDo;
import com.welromex.xsltextn.style.SaxonDoctype;
import com.welromex.xsltextn.style.SaxonElementFactory;
import com.welromex.xsltextn.style.SaxonEntityRef;
import com.welromex.xsltextn.style.SaxonImportQuery;
import com.welromex.xsltextn.style.SaxonWhile;

/**
 * A factory for extension instructions in the Saxon namespace, EE version
 */

public abstract class SaxonElementFactoryEE {

    /**
     * A lambda implementing ExtensionElementCreator, so this single static instance is the whole
     * factory. No instruction object is reused between calls.
     */
    public static final ExtensionElementCreator FACTORY = localname -> {
        // The name is the receiver of each equals call, so a null local name throws
        // NullPointerException before any branch is chosen.
        if (localname.equals("assign")) {
            return new SaxonAssign();
        } else if (localname.equals("change")) {
            return new SaxonChange();
        } else if (localname.equals("deep-update")) {
            return new SaxonDeepUpdate();
        } else if (localname.equals("delete")) {
            return new SaxonDelete();
         } else if (localname.equals("do")) {
            return new SaxonDo();
        } else if (localname.equals("doctype")) {
            return new SaxonDoctype();
        } else if (localname.equals("entity-ref")) {
            return new SaxonEntityRef();
        } else if (localname.equals("import-query")) {
            return new SaxonImportQuery();
        } else if (localname.equals("insert")) {
            return new SaxonInsert();
        } else if (localname.equals("rename")) {
            return new SaxonRename();
        } else if (localname.equals("replace")) {
            return new SaxonReplace();
        } else if (localname.equals("update")) {
            return new SaxonUpdate();
        } else if (localname.equals("while")) {
            return new SaxonWhile();
        } else {
            // For example, any name other than the thirteen listed above is handled only by the
            // base factory, and its result is returned unchanged.
            return SaxonElementFactory.FACTORY.createExtensionElement(localname);
        }

    };
}
