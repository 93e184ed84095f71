package com.zalberio.xmlprot.transform;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

import org.jdom.Document;

/**
 * Holds a sorted, contiguous chain of version rules and applies the run of rules that goes from
 * the requested source version to the requested target version.
 */
public class MIXMLTransformerImpl implements MIXMLTransformer
{
    private final MIXMLTransformerRule[] rules;

    public MIXMLTransformerImpl( MIXMLTransformerRule[] rules )
    {
        if( rules == null || rules.length == 0 ) {
            throw new IllegalArgumentException(
                "INVALID RULE LIST (null or empty)" );
        }
        // The caller's array is sorted in place and kept, so later changes the caller makes to it
        // affect this transformer.
        this.rules = rules;

        // Versions are compared part by part, numbers as numbers, so "9" sorts before "10".
        // Forward rules come first, going up by fromVersion, then backward rules going down, so
        // the two runs meet at the newest version.
        Arrays.sort( this.rules, new RuleComparator() );

        // each rule must start where the previous one ends
        for( int i = 0; i < this.rules.length; i++ ) {
            if( i != 0 ) {
                // Because the array is sorted, rules with equal fromVersion are adjacent and this
                // check catches every duplicate.
                if( this.rules[i].getFromVersion().equals(
                    this.rules[i - 1].getFromVersion() ) ) {
                    throw new IllegalArgumentException(
                        "DUPLICATE RULES FROM " +
                        this.rules[i].getFromVersion() + " SPECIFIED" );
                } else if( !this.rules[i].getFromVersion().equals(
                    this.rules[i - 1].getToVersion() ) ) {
                    throw new IllegalArgumentException(
                        "INVALID OR MISSING RULE FROM " +
                        this.rules[i].getFromVersion() + " TO " +
                        this.rules[i - 1].getToVersion() );
                }
            }
        }
    }

    public Document transform(  Document document, String fromVersion,
                                String toVersion ) throws MIXMLTransformException {
        // Returns -1 for an end with no matching rule. A missing end, or a target that comes
        // before the source in the chain, is rejected.
        int[] indices = findRuleIndices( rules, fromVersion, toVersion );

        final int fromIndex = indices[0];
        final int toIndex   = indices[1];
        if( fromIndex == -1 || toIndex == -1 ) {
            throw new MIXMLTransformException(
                "TRANSFORMER NOT VALID FOR VERSIONS " +
                fromVersion + " TO " + toVersion );
        } else if( fromIndex <= toIndex ) {   // apply the chain of rules in order
            for( int i = fromIndex; i <= toIndex; i++ ) {
                document = rules[i].transform( document );
            }
        } else if( toIndex < fromIndex ) {
            throw new MIXMLTransformException(
                "TRANSFORMER NOT VALID FOR VERSIONS " + fromVersion +
                " TO " + toVersion );
        }
        return document;
    }

    private static final int[] findRuleIndices( MIXMLTransformerRule[] rules,
        String fromVersion, String toVersion )  {
        int[] indices = new int[] { -1, -1 };
        // The run ends at the first rule reaching toVersion, and starts at the last rule from
        // fromVersion before it, so a chain that goes up and back down yields the shortest run.
        for( int i = 0; i < rules.length && indices[1] == -1; i++ ) {
            if( rules[i].getFromVersion().equals( fromVersion ) ) {
                indices[0] = i;
            }
            if( indices[0] != -1 && rules[i].getToVersion().equals( toVersion ) ) {
                indices[1] = i;
            }
        }
        return indices;
    }

    private class RuleComparator implements Comparator
    {
        public int compare( Object o1, Object o2 )
        {
            MIXMLTransformerRule r1 = (MIXMLTransformerRule)o1;
            MIXMLTransformerRule r2 = (MIXMLTransformerRule)o2;
            int d1 = compareVersions( r1.getFromVersion(), r1.getToVersion() );
            int d2 = compareVersions( r2.getFromVersion(), r2.getToVersion() );
            if( d1 < 0 && d2 < 0 ) {
                return compareVersions( r1.getFromVersion(), r2.getFromVersion() );
            } else if( d1 > 0 && d2 > 0 ) {
                return compareVersions( r2.getFromVersion(), r1.getFromVersion() );
            }
            return Integer.signum( d1 ) - Integer.signum( d2 );   // forward rules first
        }
    }

    /** Compares versions such as "9" and "10" or "1.2" and "1.10" part by part; parts that are
      * numbers compare as numbers and come before parts that are not.
      */
    private static int compareVersions( String v1, String v2 )
    {
        String[] p1 = v1.split( "\\." );
        String[] p2 = v2.split( "\\." );
        for( int i = 0; i < Math.min( p1.length, p2.length ); i++ ) {
            boolean n1 = p1[i].matches( "\\d+" );
            boolean n2 = p2[i].matches( "\\d+" );
            int cmp = n1 && n2 ? new BigInteger( p1[i] ).compareTo( new BigInteger( p2[i] ) )
                : n1 != n2 ? ( n1 ? -1 : 1 ) : p1[i].compareTo( p2[i] );
            if( cmp != 0 ) {
                return cmp;
            }
        }
        return p1.length - p2.length;
    }
}
