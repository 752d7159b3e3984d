/*
 * Reads the EDI file named by the first argument and prints, in turn, the licence line, the
 * indented JSON tree, the XML, the EDI rebuilt from that JSON, a 997 acknowledgement and the
 * validation report.
 */
package taldelin;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prints what the library makes of the EDI file named on the command line.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AbstractEdiService service = AbstractEdiService.getEdiService();
        // With no argument, args[0] throws before anything is printed.
        String edi = Files.readString(Path.of(args[0]));
        System.out.println(service.getLicenseInfo());
        String json = service.ediToJson(edi, null, false);
        System.out.println(json);
        System.out.println(service.ediToXml(edi, null));
        StringWriter fromJson = new StringWriter();
        service.jsonToEdi(new StringReader(json), fromJson);
        System.out.println(fromJson);
        System.out.println(service.acknowledge(edi, null, null));
        System.out.println(service.validate(null, edi));
    }
}
