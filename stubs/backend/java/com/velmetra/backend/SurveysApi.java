// Stand-in for the app's REST backend: surveys (surveys/<id>/ GET, from a small seed of its own)
// and their responses (surveys/<id>/responses/ POST), checked against the survey's questions and
// kept with the driver.
package com.velmetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class SurveysApi {
    static final String SEED = """
            {"id": 3, "questions": [
              {"id": 31, "text": "How easy was it to pay at the pump?", "required": true, "type": "RATING",
               "validators": {"min_value": 1, "max_value": 5}},
              {"id": 32, "text": "What could we do better?", "required": false, "type": "TEXT-AREA"}]}
            """;

    static void register(Backend backend) {
        backend.route("GET", "surveys/(\\d+)/", true, call -> {
            JsonObject survey = survey(call.path.group(1));
            return survey == null ? Backend.Reply.error(404, "Not found.") : Backend.Reply.json(200, survey);
        });
        backend.route("POST", "surveys/(\\d+)/responses/", true, SurveysApi::respond);
    }

    static JsonObject survey(String id) {
        JsonObject survey = JsonParser.parseString(SEED).getAsJsonObject();
        return survey.get("id").getAsString().equals(id) ? survey : null;
    }

    /** Every answer names a question of the survey; required ones are not blank; ratings are whole numbers within the validators. */
    static Backend.Reply respond(Backend.Call call) {
        JsonObject survey = survey(call.path.group(1));
        if (survey == null) {
            return Backend.Reply.error(404, "Not found.");
        }
        Map<String, String> answers = new HashMap<>();
        if (call.body.has("answers") && call.body.get("answers").isJsonArray()) {
            for (JsonElement answer : call.body.getAsJsonArray("answers")) {
                JsonElement value = answer.getAsJsonObject().get("value");
                answers.put(answer.getAsJsonObject().get("question_id").getAsString(), value == null || value.isJsonNull() ? "" : value.getAsString());
            }
        }
        Map<String, JsonObject> questions = new HashMap<>();
        for (JsonElement q : survey.getAsJsonArray("questions")) {
            questions.put(q.getAsJsonObject().get("id").getAsString(), q.getAsJsonObject());
        }
        for (String id : answers.keySet()) {
            if (!questions.containsKey(id)) {
                return Backend.Reply.error(400, "Question " + id + " is not in this survey");
            }
        }
        for (JsonObject q : questions.values()) {
            String value = answers.getOrDefault(q.get("id").getAsString(), "").trim();
            if (value.isEmpty()) {
                if (q.get("required").getAsBoolean()) {
                    return Backend.Reply.error(400, "\"" + q.get("text").getAsString() + "\" needs an answer");
                }
            } else if (q.get("type").getAsString().equals("RATING")) {
                JsonObject limits = q.getAsJsonObject("validators");
                if (!value.matches("-?\\d+") || Integer.parseInt(value) < limits.get("min_value").getAsInt()
                        || Integer.parseInt(value) > limits.get("max_value").getAsInt()) {
                    return Backend.Reply.error(400, "Rate \"" + q.get("text").getAsString() + "\" from "
                            + limits.get("min_value").getAsInt() + " to " + limits.get("max_value").getAsInt());
                }
            }
        }
        synchronized (call.driver) {
            JsonObject response = new JsonObject();
            response.addProperty("survey_id", survey.get("id").getAsInt());
            response.addProperty("response_id", call.driver.surveyResponses.size() + 1);
            response.addProperty("created_at", Instant.now().toString());
            call.driver.surveyResponses.add(response);
            response.add("answers", call.body.get("answers"));
            return Backend.Reply.json(201, response);
        }
    }
}
