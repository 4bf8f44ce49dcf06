// Stand-in for the deegree library's class (not served by any registry), written for this project.
// Reads a shapefile's .shp (geometries, as JTS) and .dbf (attributes); the .shx is not needed. A .cpg file, if
// present, names the text encoding of the .dbf, else ISO-8859-1 is used. Records flagged as deleted in the .dbf
// are left out, together with their shapes.
package org.deegree.io.shpapi.shape_new;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.deegree.io.dbaseapi.DBaseException;
import org.deegree.io.dbaseapi.DBaseField;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;

public class ShapeFileReader {

    private static final Charset LATIN1 = Charset.forName( "ISO-8859-1" );

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final String base;

    /**
     * @param fileName
     *            the .shp file, with or without its extension
     */
    public ShapeFileReader( String fileName ) {
        boolean ext = fileName.toLowerCase().endsWith( ".shp" );
        base = ext ? fileName.substring( 0, fileName.length() - 4 ) : fileName;
    }

    public ShapeFile read()
                            throws IOException, DBaseException {
        List<Geometry> shapes = readShapes( ByteBuffer.wrap( Files.readAllBytes( file( ".shp" ).toPath() ) ) );
        List<DBaseField> fields = new ArrayList<DBaseField>();
        List<Object[]> rows = readRecords( Files.readAllBytes( file( ".dbf" ).toPath() ), charset(), fields );
        if ( rows.size() != shapes.size() ) {
            throw new DBaseException( "The .shp file holds " + shapes.size() + " shapes, the .dbf file "
                                      + rows.size() + " records." );
        }
        List<Geometry> geometries = new ArrayList<Geometry>();
        List<Object[]> records = new ArrayList<Object[]>();
        for ( int i = 0; i < rows.size(); ++i ) {
            if ( rows.get( i ) != null ) {
                geometries.add( shapes.get( i ) );
                records.add( rows.get( i ) );
            }
        }
        return new ShapeFile( geometries, fields, records );
    }

    private File file( String ext ) {
        File f = new File( base + ext );
        return f.exists() ? f : new File( base + ext.toUpperCase() );
    }

    private Charset charset()
                            throws IOException {
        File cpg = file( ".cpg" );
        if ( cpg.exists() ) {
            try {
                return Charset.forName( new String( Files.readAllBytes( cpg.toPath() ), LATIN1 ).trim() );
            } catch ( IllegalArgumentException e ) {
                // unknown name: keep the default
            }
        }
        return LATIN1;
    }

    private static List<Geometry> readShapes( ByteBuffer b )
                            throws IOException {
        if ( b.limit() < 100 || b.getInt( 0 ) != 9994 ) {
            throw new IOException( "Not a shapefile (.shp): wrong file code." );
        }
        // the main header's lengths are big-endian, in 16-bit words
        int end = b.getInt( 24 ) * 2;
        if ( end > b.limit() ) {
            throw new IOException( "The .shp file is truncated." );
        }
        if ( end < 100 ) {
            end = b.limit();
        }
        List<Geometry> list = new ArrayList<Geometry>();
        for ( int pos = 100; pos + 8 <= end; ) {
            int next = pos + 8 + b.getInt( pos + 4 ) * 2;
            if ( next < pos + 12 || next > end ) {
                throw new IOException( "Shapefile record " + ( list.size() + 1 ) + " is truncated." );
            }
            ByteBuffer r = b.duplicate();
            r.limit( next ).position( pos + 8 );
            try {
                list.add( readShape( r.slice().order( ByteOrder.LITTLE_ENDIAN ) ) );
            } catch ( BufferUnderflowException e ) {
                throw new IOException( "Shapefile record " + ( list.size() + 1 ) + " is broken." );
            } catch ( IllegalArgumentException e ) {
                throw new IOException( "Shapefile record " + ( list.size() + 1 ) + " is broken: " + e.getMessage() );
            }
            pos = next;
        }
        return list;
    }

    // Z and M variants carry x and y first, like the plain types; their z and m values are not read.
    private static Geometry readShape( ByteBuffer r )
                            throws IOException {
        int type = r.getInt();
        switch ( type ) {
        case 0:
            return null;
        case 1:
        case 11:
        case 21:
            return FACTORY.createPoint( new Coordinate( r.getDouble(), r.getDouble() ) );
        case 8:
        case 18:
        case 28:
            r.position( r.position() + 32 );
            return FACTORY.createMultiPoint( points( r, r.getInt() ) );
        case 3:
        case 13:
        case 23:
            List<LineString> lines = new ArrayList<LineString>();
            for ( Coordinate[] part : parts( r ) ) {
                if ( part.length > 1 ) {
                    lines.add( FACTORY.createLineString( part ) );
                }
            }
            if ( lines.size() == 1 ) {
                return lines.get( 0 );
            }
            return FACTORY.createMultiLineString( lines.toArray( new LineString[0] ) );
        case 5:
        case 15:
        case 25:
            return polygon( parts( r ) );
        default:
            throw new IOException( "Unsupported shape type " + type + "." );
        }
    }

    private static Coordinate[] points( ByteBuffer r, int n ) {
        if ( n < 0 || n > r.remaining() / 16 ) {
            throw new IllegalArgumentException( "bad number of points" );
        }
        Coordinate[] cs = new Coordinate[n];
        for ( int i = 0; i < n; ++i ) {
            cs[i] = new Coordinate( r.getDouble(), r.getDouble() );
        }
        return cs;
    }

    private static Coordinate[][] parts( ByteBuffer r ) {
        r.position( r.position() + 32 );
        int numParts = r.getInt();
        int numPoints = r.getInt();
        if ( numParts < 0 || numParts > r.remaining() / 4 ) {
            throw new IllegalArgumentException( "bad number of parts" );
        }
        int[] starts = new int[numParts + 1];
        for ( int i = 0; i < numParts; ++i ) {
            starts[i] = r.getInt();
        }
        starts[numParts] = numPoints;
        Coordinate[] points = points( r, numPoints );
        Coordinate[][] parts = new Coordinate[numParts][];
        for ( int i = 0; i < numParts; ++i ) {
            if ( starts[i] < 0 || starts[i] > starts[i + 1] ) {
                throw new IllegalArgumentException( "bad part index" );
            }
            parts[i] = Arrays.copyOfRange( points, starts[i], starts[i + 1] );
        }
        return parts;
    }

    // Clockwise rings are shells, counter-clockwise rings holes of the smallest shell that contains them; a
    // hole that no shell contains becomes a shell itself.
    private static Geometry polygon( Coordinate[][] rings ) {
        List<LinearRing> shells = new ArrayList<LinearRing>();
        List<LinearRing> holes = new ArrayList<LinearRing>();
        for ( Coordinate[] ring : rings ) {
            if ( ring.length > 0 && !ring[0].equals2D( ring[ring.length - 1] ) ) {
                ring = Arrays.copyOf( ring, ring.length + 1 );
                ring[ring.length - 1] = new Coordinate( ring[0] );
            }
            if ( ring.length > 3 ) {
                ( CGAlgorithms.isCCW( ring ) ? holes : shells ).add( FACTORY.createLinearRing( ring ) );
            }
        }
        List<List<LinearRing>> shellHoles = new ArrayList<List<LinearRing>>();
        for ( int i = 0; i < shells.size(); ++i ) {
            shellHoles.add( new ArrayList<LinearRing>() );
        }
        for ( LinearRing hole : holes ) {
            int best = -1;
            double bestArea = 0;
            for ( int i = 0; i < shells.size(); ++i ) {
                double area = shells.get( i ).getEnvelopeInternal().getArea();
                if ( contains( shells.get( i ), hole ) && ( best < 0 || area < bestArea ) ) {
                    best = i;
                    bestArea = area;
                }
            }
            if ( best < 0 ) {
                shells.add( hole );
                shellHoles.add( new ArrayList<LinearRing>() );
            } else {
                shellHoles.get( best ).add( hole );
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for ( int i = 0; i < polygons.length; ++i ) {
            polygons[i] = FACTORY.createPolygon( shells.get( i ), shellHoles.get( i ).toArray( new LinearRing[0] ) );
        }
        return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon( polygons );
    }

    private static boolean contains( LinearRing shell, LinearRing hole ) {
        if ( !shell.getEnvelopeInternal().contains( hole.getEnvelopeInternal() ) ) {
            return false;
        }
        Coordinate[] ring = shell.getCoordinates();
        for ( Coordinate c : hole.getCoordinates() ) {
            int location = CGAlgorithms.locatePointInRing( c, ring );
            if ( location != Location.BOUNDARY ) {
                return location == Location.INTERIOR;
            }
        }
        return true;
    }

    // dBase: little-endian header with record count, header and record length, then 32-byte field descriptors
    // up to 0x0D; each record starts with its deletion flag ('*' = deleted). Deleted records come back as null.
    private static List<Object[]> readRecords( byte[] data, Charset charset, List<DBaseField> fields )
                            throws DBaseException {
        ByteBuffer b = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        if ( data.length < 32 ) {
            throw new DBaseException( "The .dbf file is too short." );
        }
        int count = b.getInt( 4 );
        int headerLength = b.getShort( 8 ) & 0xffff;
        int recordLength = b.getShort( 10 ) & 0xffff;
        int width = 1;
        for ( int pos = 32; pos + 32 <= Math.min( headerLength, data.length ) && data[pos] != 0x0d; pos += 32 ) {
            int n = 0;
            while ( n < 11 && data[pos + n] != 0 ) {
                ++n;
            }
            char type = (char) data[pos + 11];
            int length = data[pos + 16] & 0xff;
            int decimals = data[pos + 17] & 0xff;
            if ( type == 'C' ) {
                // long text fields keep the high byte of their length in the decimals byte
                length += decimals << 8;
                decimals = 0;
            }
            fields.add( new DBaseField( new String( data, pos, n, LATIN1 ).trim(), type, length, decimals ) );
            width += length;
        }
        if ( count < 0 || width > recordLength || headerLength + (long) count * recordLength > data.length ) {
            throw new DBaseException( "The .dbf file is broken or truncated." );
        }
        List<Object[]> records = new ArrayList<Object[]>( count );
        for ( int i = 0; i < count; ++i ) {
            int pos = headerLength + i * recordLength;
            if ( data[pos] == '*' ) {
                records.add( null );
                continue;
            }
            Object[] values = new Object[fields.size()];
            ++pos;
            for ( int j = 0; j < values.length; ++j ) {
                DBaseField f = fields.get( j );
                values[j] = value( f, new String( data, pos, f.length, charset ) );
                pos += f.length;
            }
            records.add( values );
        }
        return records;
    }

    private static Object value( DBaseField field, String raw )
                            throws DBaseException {
        String s = raw.trim();
        if ( s.isEmpty() ) {
            return null;
        }
        try {
            switch ( field.type ) {
            case 'C':
                int n = raw.length();
                while ( raw.charAt( n - 1 ) == ' ' || raw.charAt( n - 1 ) == 0 ) {
                    --n;
                }
                return raw.substring( 0, n );
            case 'N':
            case 'F':
                if ( s.startsWith( "*" ) ) {
                    // the value did not fit the field
                    return null;
                }
                if ( field.decimals > 0 ) {
                    return Double.valueOf( s );
                }
                try {
                    return Long.valueOf( s );
                } catch ( NumberFormatException e ) {
                    return Double.valueOf( s );
                }
            case 'D':
                if ( s.matches( "0+" ) ) {
                    return null;
                }
                if ( !s.matches( "[0-9]{8}" ) ) {
                    throw new IllegalArgumentException();
                }
                GregorianCalendar cal = new GregorianCalendar( Integer.parseInt( s.substring( 0, 4 ) ),
                                                               Integer.parseInt( s.substring( 4, 6 ) ) - 1,
                                                               Integer.parseInt( s.substring( 6 ) ) );
                cal.setLenient( false );
                return cal.getTime();
            case 'L':
                char c = Character.toUpperCase( s.charAt( 0 ) );
                return c == 'T' || c == 'Y' ? Boolean.TRUE : c == 'F' || c == 'N' ? Boolean.FALSE : null;
            default:
                return s;
            }
        } catch ( IllegalArgumentException e ) {
            throw new DBaseException( "Field " + field.name + " has a bad value: '" + s + "'." );
        }
    }
}
