/*
 * Reply whose datalg string is a hex dump that build decodes into a counter, a more flag, an entry
 * count and a list of fixed-width entries. getDatalg runs build before returning, so reading the
 * raw string also refreshes the parsed fields, while the other getters only show what the last
 * build left. The cryptos list is created by the full constructor and by each build that finds a
 * nonzero length, and is null otherwise.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.ArrayList;
import java.util.List;

public class SubeNewsResponse extends ClientApiResponse {
    private String datalg;
    private int car;
    private boolean more;
    private int newsQuantity;
    private List<List<String>> cryptos;

    public SubeNewsResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
        cryptos = new ArrayList<>();
    }

    public SubeNewsResponse(String token) {
        super(token);
    }

    public String getDatalg() {
        this.build();
        return this.datalg;
    }

    public void setDatalg(String datalg) {
        this.datalg = datalg;
    }

    public void build(){
        // Without data nothing is parsed and earlier values remain.
        if (datalg == null) return;
        int iResponse = 0;
        String tmp = "";
        // The first two bytes are read low byte first: "3412..." gives tmp "1234" and car 0x1234 =
        // 4660.
        for (int i = 0; i < 2; i++) {
            tmp = datalg.substring(iResponse, iResponse + 2) + tmp;
            iResponse = iResponse + 2;
        }
        car = Integer.parseInt(tmp, 16);

        int len = Integer.parseInt(datalg.substring(iResponse, iResponse + 2), 16);
        iResponse = iResponse + 2;

        // A zero length byte skips the rest, leaving more, newsQuantity and cryptos as they were.
        if (len > 0) {
            more = Integer.parseInt(datalg.substring(iResponse, iResponse + 2), 16) == 0x01;
            iResponse = iResponse + 2;

            newsQuantity = Integer.parseInt(datalg.substring(iResponse, iResponse + 2), 16);
            iResponse = iResponse + 2;

            cryptos = new ArrayList<>();
            // Each entry takes 44 hex characters, split 8, 34 and 2, so three entries need 132
            // characters after the 10-character header; a shorter string makes substring throw
            // StringIndexOutOfBoundsException.
            for (int i = 0; i < newsQuantity; i++) {
                List<String> data = new ArrayList<>();

                data.add(datalg.substring(iResponse, iResponse + 8));
                iResponse = iResponse + 8;

                data.add(datalg.substring(iResponse, iResponse + 34));
                iResponse = iResponse + 34;

                data.add(datalg.substring(iResponse, iResponse + 2));
                iResponse = iResponse + 2;
                cryptos.add(data);
            }
        }
    }

    public int getCar() {
        return car;
    }

    public boolean hasMore() {
        return more;
    }

    public int getNewsQuantity() {
        return newsQuantity;
    }

    public List<List<String>> getCryptos() {
        return cryptos;
    }
}
