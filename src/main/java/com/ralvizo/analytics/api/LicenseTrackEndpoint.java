/*
 * Accepts batches of license track records by HTTP POST and hands the whole list to the injected
 * processor in one call, then answers with a success flag.
 */
package com.ralvizo.analytics.api;

import com.ralvizo.analytics.model.BatchResponse;
import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.model.LicenseTrackList;
import com.ralvizo.analytics.processing.Processor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "v1/track")
public class LicenseTrackEndpoint {

    private final Processor<List<LicenseTrack>> processor;

    public LicenseTrackEndpoint(@Autowired Processor<List<LicenseTrack>> processor) {
        this.processor = processor;
    }

    @PostMapping
    public BatchResponse batch(@RequestBody LicenseTrackList batch) {
        // The response is built only after process returns, so an exception thrown there leaves
        // the handler and no success body is sent.
        processor.process(batch.getLicenseTracks());
        return new BatchResponse(true);
    }
}
