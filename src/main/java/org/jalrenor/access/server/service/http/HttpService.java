package org.jalrenor.access.server.service.http;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class HttpService {

    /**
     * The first label of the host the request was sent to ("acme" for acme.example.com).
     */
    public String getSubdomainFromBaseUrl(HttpServletRequest request) {
        String host = request.getServerName();
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }
}
