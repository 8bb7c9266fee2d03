/*
 * Stand-in for the station servers (the station directory and each station's own server), which
 * cannot be had here. It serves, from the data files under stubs/data, the binary protocol that
 * the app's MediaHandlerThread_* classes read, the shows' MP3 data and the station logos.
 * The app reaches it through the JVM's proxy settings; the Host header picks the server.
 *
 * Run: java stubs/StationServer.java <port> [data folder, default stubs/data]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationServer
{
    static final String DIRECTORY_HOST = "stations.station-directory.example";
    static final int PROTOCOL_VERSION = 9;
    /** MPEG-1 and MPEG-2 layer III bitrates in kbit/s, by the header's bitrate index. */
    static final int[][] BITRATES = { { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

    static Path DataDir;

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        DataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StationServer::Handle);
        server.start();
        System.out.println("StationServer listening on 127.0.0.1:" + port);
    }

    static void Handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        int status = 200;
        try
        {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            body = Answer(host, exchange.getRequestURI().getPath(), Query(exchange.getRequestURI().getRawQuery()));
        }
        catch (Exception e)
        {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (body == null)
        {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static byte[] Answer(String host, String path, Map<String, String> query) throws IOException
    {
        if (host.equals(DIRECTORY_HOST) && path.equals("/getstations/"))
        {
            return GetStations();
        }
        for (String[] station : Stations())
        {
            if (!station[1].equals(host))
            {
                continue;
            }
            Path folder = DataDir.resolve(station[3]);
            String request = path.startsWith(station[2]) ? path.substring(station[2].length()) : "";
            if (request.equals("getstationinfo/"))
            {
                return GetStationInfo(folder);
            }
            if (request.equals("getstreaminfo/"))
            {
                String since = query.containsKey("changessince") ? query.get("changessince") : query.get("streamssince");
                return GetStreamInfo(folder, Integer.parseInt(since));
            }
            if (request.equals("getstreamdata/"))
            {
                return GetStreamData(folder, Integer.parseInt(query.get("streamid")), Long.parseLong(query.get("start")), Long.parseLong(query.get("length")));
            }
            if (path.endsWith(".png") && Files.exists(folder.resolve(path.substring(path.lastIndexOf('/') + 1))))
            {
                return Files.readAllBytes(folder.resolve(path.substring(path.lastIndexOf('/') + 1)));
            }
        }
        return null;
    }

    static byte[] GetStations() throws IOException
    {
        List<String[]> stations = Stations();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packet(out, Buffer().put((byte) 0x07).put((byte) PROTOCOL_VERSION).putInt(stations.size()));
        for (String[] station : stations)
        {
            String name = Attributes(DataDir.resolve(station[3])).get("name").get(0);
            ByteBuffer packet = Buffer().put((byte) 0x08).putInt(Integer.parseInt(station[0]));
            PutString(packet, name).put((byte) PROTOCOL_VERSION).putShort((short) 1);
            PutString(packet, station[1]).put((byte) 80).put((byte) 0);
            PutString(packet, station[2]);
            Packet(out, packet);
        }
        return out.toByteArray();
    }

    static byte[] GetStationInfo(Path folder) throws IOException
    {
        String[] keys = { "name", "website", "live", "logo", "language", "description" };
        Map<String, List<String>> attributes = Attributes(folder);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (String key : keys)
        {
            count += attributes.getOrDefault(key, List.of()).size();
        }
        Packet(out, Buffer().put((byte) 0x01).put((byte) PROTOCOL_VERSION).putInt(1).putShort((short) count));
        for (int type = 1; type <= keys.length; type++)
        {
            for (String value : attributes.getOrDefault(keys[type - 1], List.of()))
            {
                Packet(out, PutString(Buffer().put((byte) 0x0a).putShort((short) type), value));
            }
        }
        return out.toByteArray();
    }

    /**
     * Everything for streamssince; for changessince only the lines changed after that date. The
     * header carries the newest change date of the whole station.
     */
    static byte[] GetStreamInfo(Path folder, int since) throws IOException
    {
        List<ByteBuffer> shows = new ArrayList<>(), tracks = new ArrayList<>(), deletes = new ArrayList<>();
        int lastChange = -2100000000;
        for (String[] line : Lines(folder.resolve("shows.txt")))
        {
            int changed = Date(line[0].equals("show") ? line[3] : line[line.length - 1]);
            lastChange = Math.max(lastChange, changed);
            if (changed <= since)
            {
                continue;
            }
            if (line[0].equals("show"))
            {
                long size = Files.size(folder.resolve(line[4]));
                ByteBuffer packet = Buffer().put((byte) 0x02).putInt(Integer.parseInt(line[1])).putInt(Date(line[2]))
                        .putInt(Mp3Seconds(folder.resolve(line[4]), size)).putInt((int) size).put((byte) 0x01).putInt(0).put((byte) 0).putInt(0);
                shows.add(PutString(PutString(PutString(packet, line[5]), line[6]), line[7]));
            }
            else if (line[0].equals("track"))
            {
                ByteBuffer packet = Buffer().put((byte) 0x04).putInt(Integer.parseInt(line[3])).putInt(Integer.parseInt(line[1]))
                        .putInt(Integer.parseInt(line[2])).put(Byte.parseByte(line[4])).put((byte) 0);
                tracks.add(PutString(PutString(packet, line[5]), line[6]));
            }
            else if (line[0].equals("deleted"))
            {
                deletes.add(Buffer().put((byte) 0x0c).put(Byte.parseByte(line[1])).putInt(Integer.parseInt(line[2])));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packet(out, Buffer().put((byte) 0x0b).put((byte) PROTOCOL_VERSION).putInt(lastChange).putInt(shows.size()).putInt(tracks.size()).putInt(deletes.size()));
        for (List<ByteBuffer> packets : List.of(shows, tracks, deletes))
        {
            for (ByteBuffer packet : packets)
            {
                Packet(out, packet);
            }
        }
        return out.toByteArray();
    }

    static byte[] GetStreamData(Path folder, int streamId, long start, long length) throws IOException
    {
        for (String[] line : Lines(folder.resolve("shows.txt")))
        {
            if (line[0].equals("show") && Integer.parseInt(line[1]) == streamId)
            {
                try (RandomAccessFile file = new RandomAccessFile(folder.resolve(line[4]).toFile(), "r"))
                {
                    long end = Math.min(file.length(), start + length);
                    byte[] data = new byte[(int) Math.max(0, end - start)];
                    file.seek(start);
                    file.readFully(data);
                    return data;
                }
            }
        }
        return null;
    }

    /** The length of a constant-bitrate MP3 file from its first frame's bitrate. */
    static int Mp3Seconds(Path file, long size) throws IOException
    {
        byte[] data = Files.readAllBytes(file);
        for (int i = 0; i + 3 < data.length; i++)
        {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0)
            {
                int version = (data[i + 1] >> 3) & 0x03;
                int bitrate = BITRATES[version == 3 ? 0 : 1][(data[i + 2] >> 4) & 0x0F];
                return (int) (size * 8 / (bitrate * 1000L));
            }
        }
        return 0;
    }

    static List<String[]> Stations() throws IOException
    {
        return Lines(DataDir.resolve("stations.txt"));
    }

    static Map<String, List<String>> Attributes(Path folder) throws IOException
    {
        Map<String, List<String>> attributes = new HashMap<>();
        for (String line : Files.readAllLines(folder.resolve("station.txt"), StandardCharsets.UTF_8))
        {
            int split = line.indexOf('=');
            if (split > 0)
            {
                attributes.computeIfAbsent(line.substring(0, split), k -> new ArrayList<>()).add(line.substring(split + 1));
            }
        }
        return attributes;
    }

    static List<String[]> Lines(Path file) throws IOException
    {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
            if (!line.isBlank() && !line.startsWith("#"))
            {
                lines.add(line.split("\\|"));
            }
        }
        return lines;
    }

    static Map<String, String> Query(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    static int Date(String isoDate)
    {
        return (int) Instant.parse(isoDate).getEpochSecond();
    }

    static ByteBuffer Buffer()
    {
        return ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer PutString(ByteBuffer buffer, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return buffer.putShort((short) bytes.length).put(bytes);
    }

    /** Writes a packet as its 2-byte length, then its bytes. */
    static void Packet(ByteArrayOutputStream out, ByteBuffer packet)
    {
        out.write(packet.position() & 0xFF);
        out.write(packet.position() >> 8);
        out.write(packet.array(), 0, packet.position());
    }
}
