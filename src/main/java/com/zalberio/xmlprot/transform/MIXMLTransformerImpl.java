package com.zalberio.xmlprot.transform;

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

        // Versions are compared as strings, so "10" sorts before "9". Forward rules go up by
        // fromVersion and backward rules go down.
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
        for( int i = 0; i < rules.length; i++ ) {
            // No break, so the last rule that matches wins for each end.
            if( rules[i].getFromVersion().equals( fromVersion ) ) {
                indices[0] = i;
            }
            if( rules[i].getToVersion().equals( toVersion ) ) {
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
            if( r1.getFromVersion().compareTo( r1.getToVersion() ) < 0 &&
                r2.getFromVersion().compareTo( r2.getToVersion() ) < 0 ) {
                return r1.getFromVersion().compareTo( r2.getFromVersion() );
            } else if( r1.getFromVersion().compareTo( r1.getToVersion() ) > 0 &&
                r2.getFromVersion().compareTo( r2.getToVersion() ) > 0 ) {
                return r2.getFromVersion().compareTo( r1.getFromVersion() );
            }
            return 0;   // rules going in opposite directions are not ordered
        }
    }
}
