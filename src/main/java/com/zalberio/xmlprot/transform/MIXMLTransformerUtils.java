package com.zalberio.xmlprot.transform;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public abstract class MIXMLTransformerUtils
{
    /**
     * Depth-first, pre-order: returns root itself when its name matches, otherwise the first match
     * found among its descendants, or null.
     */
    public static Element findElement( Element root, String name )   {
        if( root.getName().equals( name ) ) {
            return root;
        } else {
            for( Iterator it = root.getChildren().iterator(); it.hasNext(); ) {
                Element e = findElement( (Element)it.next(), name );
                if( e != null ) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Collects every descendant with the given name, going level by level down each subtree. The
     * root itself is never included, even when its name matches.
     */
    public static List findElements( Element root, String name ) {
        return collectElements( root, name, null );
    }
    private static List collectElements( Element root, String name, List elems ) {
        if( elems == null ) {
            elems = new LinkedList();
        }
        Iterator it = root.getChildren().iterator();
        elems.addAll( root.getChildren( name ) );
        while( it.hasNext() ) {
            elems = collectElements( (Element)it.next(), name, elems );
        }
        return elems;
    }

    /** Encapsulates all sub-elements with name equivalent to <tt>elementToEncap</tt>.
      * The encapsulated elements are then set as children of an element
      * named <tt>encapsulatingElement</tt>, which takes the place of the
      * first encapsulated element.
      *
      * @param element  Instance of a parent element.
      * @param elementToEncap  Name of the element to encapsulate.
      * @param encapsulatingElement  Name of the element that is used
      * to encapsulate the other elements.
      */
    public static void encapsulateChildren( Element element,
        String elementToEncap, String encapsulatingElement ) {
        // Non-matching children keep their order. All matching children go, in order, into one
        // wrapper that sits where the first of them was. Text and other non-element content is
        // dropped by setContent.
        final List newChildren = new LinkedList();
        boolean encapsListElemAdded = false;

        Element wrapper = new Element( encapsulatingElement );
        for( Iterator it = element.getChildren().iterator(); it.hasNext(); ) {
            Element e = (Element)it.next();
            // Each child is removed from the live list through the iterator before detach, so the
            // loop never changes the list behind the iterator's back.
            it.remove();
            if( e.getName().equals( elementToEncap ) ) {
                wrapper.addContent( e.detach() );
                if( !encapsListElemAdded ) {
                    newChildren.add( wrapper );
                    encapsListElemAdded = true;
                }
            } else {
                newChildren.add( e.detach() );
            }
        }

        element.setContent( newChildren );
    }

    /** Removes a parent element, placing its children as children of the
      * parent element.  This is the opposite of <tt>encapsulateChildren</tt>.
      *
      * @param element  Element that has children which are one-layer deeper
      * than desired.
      * @param encapsulatingElement  Element that is to be removed
      * and has as children those elements that you wish to be children
      * of the target element.
      */
    public static void expandChildren( Element element,
        String encapsulatingElement ) {
        // Each wrapper is replaced in place by its element children. Wrapper attributes and any
        // non-element content are lost.
        final List newChildren = new LinkedList();

        for( Iterator it = element.getChildren().iterator(); it.hasNext(); ) {
            Element e = (Element)it.next();
            it.remove();
            if( !e.getName().equals( encapsulatingElement ) ) {
                 newChildren.add( e.detach() );
            } else {
                for( Iterator itInner = e.getChildren().iterator()
                     ; itInner.hasNext(); )  {
                    Element inner = (Element)itInner.next();
                    itInner.remove();
                    newChildren.add( inner.detach() );
                }
            }
        }

        element.setContent( newChildren );
    }
}
