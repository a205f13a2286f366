// Stand-in for firebase-jobdispatcher's Job: service, tag and extras only.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * No validation happens here, unlike the library, which rejects a job missing its service
         * or tag.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
