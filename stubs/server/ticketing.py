"""Stand-in for the ticketing API that com.belrelia.sdk.core calls (its Veritix, FlashSeats and
Reporting hosts); it is not the real service.

It starts from ticketing/data.json under --data (API user and secret, members, events, orders,
countries, states, open listings, payment methods, fee rates) and keeps in memory what was
posted: logins, cards, transfers, listings, trades, password-reset requests, crash reports and
analytics posts. Event posters are the files in ticketing/posters/ under --data
(GET posters/<file>). Paths match case-insensitively; answers use the SDK models' field names.
"""
import base64
import datetime
import itertools
import json
import os
import re
import uuid

import standin
STATE = None


def state():
    global STATE
    if STATE is None:
        data = standin.load_json("ticketing", "data.json")
        if data is None:
            return None
        auth = base64.b64encode((data["apiUser"] + ":" + data["apiSecret"]).encode()).decode()
        STATE = {"auth": "Basic " + auth, "rates": data["feeRates"], "countries": data["countries"],
                 "states": data["states"], "members": {m["memberId"]: m for m in data["members"]},
                 "events": {e["eventId"]: e for e in data["events"]},
                 "orders": {o["orderId"]: {"orderId": o["orderId"], "eventId": o["eventId"]} for o in data["orders"]},
                 "tickets": {t: {"ticketId": t, "orderId": o["orderId"], "holder": o["memberId"], "listingId": None}
                             for o in data["orders"] for t in o["ticketIds"]},
                 "listings": {}, "transfers": {}, "methods": list(data["settlementMethods"]),
                 "mobileIds": {}, "sessions": {}, "trades": [], "ids": itertools.count(data["firstNewId"])}
        for listing in data["listings"]:
            STATE["listings"][listing["listingId"]] = listing
            for t in listing["ticketIds"]:
                STATE["tickets"][t]["listingId"] = listing["listingId"]
    return STATE


def ok(**extra):
    return 200, dict(errorCode=0, errorMessages=[], statusCode="200", **extra)


def err(code, message):
    return 200, {"errorCode": code, "errorMessages": [message], "statusCode": str(code)}


def money(value):
    return round(value + 1e-9, 2)


def session(req):
    """The member whose live login the MemberId, MobileId and Token headers name, or None."""
    s = STATE["sessions"].get(req.headers.get("Token") or "")
    if s and s["memberId"] == req.headers.get("MemberId") and s["mobileId"] == req.headers.get("MobileId"):
        return STATE["members"][s["memberId"]]
    return None


def open_transfer(ticket_id):
    return next((t for t in STATE["transfers"].values() if t["open"] and ticket_id in t["ticketIds"]), None)


def free(member, ticket_id):
    """A ticket the member holds that is neither listed nor in an open transfer."""
    t = STATE["tickets"].get(ticket_id)
    return t is not None and t["holder"] == member["memberId"] and t["listingId"] is None \
        and open_transfer(ticket_id) is None


def orders_of(tickets):
    """Groups (ticket, fields) pairs into orders with their event."""
    orders = {}
    for t, fields in tickets:
        o = STATE["orders"][t["orderId"]]
        out = orders.setdefault(o["orderId"], {"orderId": o["orderId"], "event": STATE["events"][o["eventId"]],
                                               "tickets": []})
        out["tickets"].append(dict(ticketId=t["ticketId"], **fields))
    return list(orders.values())


def login_model(member, device, force):
    key = member["memberId"] + "/" + device
    if force or key not in STATE["mobileIds"]:
        STATE["mobileIds"][key] = uuid.uuid4().hex[:12].upper()
    token = uuid.uuid4().hex
    STATE["sessions"][token] = {"memberId": member["memberId"], "mobileId": STATE["mobileIds"][key], "device": device}
    return ok(model={"memberId": member["memberId"], "mobileId": STATE["mobileIds"][key], "token": token,
                     "firstName": member["firstName"], "lastName": member["lastName"], "email": member["email"]})


def by_email(email):
    return next((m for m in STATE["members"].values() if m["email"].lower() == (email or "").lower()), None)


def login(req, body):
    member = by_email(body.get("EmailAddress"))
    if member is None or member["password"] != body.get("Password"):
        return err(401, "The email address or password is incorrect.")
    return login_model(member, body.get("DeviceIdentifier") or "", body.get("ForceCreateMobileIdentificationNumber"))


def create(req, body):
    email, password = body.get("EmailAddress") or "", body.get("Password") or ""
    if "@" not in email or not password or password != body.get("ConfirmPassword"):
        return err(400, "Enter an email address and the same password twice.")
    if by_email(email):
        return err(400, "An account with this email address already exists.")
    if not (body.get("IsTermsAndConditionsAccepted") and body.get("IsPrivacyPolicyAccepted")):
        return err(400, "Accept the terms and the privacy policy.")
    member = {"memberId": str(next(STATE["ids"])), "email": email, "password": password,
              "firstName": body.get("FirstName"), "lastName": body.get("LastName")}
    STATE["members"][member["memberId"]] = member
    return login_model(member, "", True)


def logout(req, body, member):
    STATE["sessions"].pop(req.headers.get("Token"), None)
    return ok()


def grouped_tickets(req, body, member):
    mine = [t for t in STATE["tickets"].values() if t["holder"] == member["memberId"] and t["listingId"] is None
            and (open_transfer(t["ticketId"]) or {}).get("from") != member["memberId"]]
    return ok(orders=orders_of((t, {"state": "Available"}) for t in mine))


def transfers(req, body, member):
    forwarded = req.query.get("tas") == "4"
    pairs = []
    for tr in STATE["transfers"].values():
        if tr["open"] and (tr["from"] == member["memberId"] if forwarded else tr["toEmail"].lower() == member["email"].lower()):
            fields = {"state": "Forwarded" if forwarded else "Received", "forwardedFirstName": tr["firstName"],
                      "forwardedLastName": tr["lastName"], "forwardedEmail": tr["toEmail"],
                      "forwardedMessage": tr["message"], "forwardedActionId": tr["transferId"]}
            pairs += [(STATE["tickets"][t], fields) for t in tr["ticketIds"]]
    return ok(orders=orders_of(pairs))


def transfer(req, body, member):
    ids = [int(i) for i in str(body.get("TicketIds") or "").split(",") if i.strip()]
    if not ids or not all(free(member, i) for i in ids):
        return err(400, "Only your own tickets that are not listed or sent can be sent.")
    if "@" not in (body.get("ToEmailAddress") or ""):
        return err(400, "Enter the recipient's email address.")
    tr = {"transferId": str(next(STATE["ids"])), "from": member["memberId"], "toEmail": body["ToEmailAddress"],
          "firstName": body.get("ToFirstName"), "lastName": body.get("ToLastName"),
          "message": body.get("ToMessage"), "ticketIds": ids, "open": True}
    STATE["transfers"][tr["transferId"]] = tr
    recipient = by_email(tr["toEmail"])
    for i in ids:
        STATE["tickets"][i]["holder"] = recipient["memberId"] if recipient else member["memberId"]
    return ok()


def recall(req, body, member, transfer_id):
    tr = STATE["transfers"].get(transfer_id)
    if tr is None or not tr["open"] or tr["from"] != member["memberId"]:
        return err(400, "There is no open transfer of yours with that id.")
    tr["open"] = False
    for i in tr["ticketIds"]:
        STATE["tickets"][i]["holder"] = member["memberId"]
    return ok()


def listing_out(l):
    return {k: l[k] for k in ("listingId", "pricePerTicket", "sellerNotes", "splitFormat", "expirationFormat",
                              "isAlertsForNewBidsEnabled")}


def offer_list(l):
    return {"offerListingId": l["listingId"], "splitFormat": l["splitFormat"], "quantity": len(l["ticketIds"]),
            "pricePerTicket": l["pricePerTicket"]}


def listed(req, body, member):
    mine = [l for l in STATE["listings"].values() if l["memberId"] == member["memberId"]]
    pairs = [(STATE["tickets"][t], {"state": "Listed", "listingId": l["listingId"]})
             for l in mine for t in l["ticketIds"]]
    return ok(orders=orders_of(pairs), listings=[listing_out(l) for l in mine])


def payment_methods(req, body, member):
    return ok(settlementMethods=[{"settlementMethodId": p["settlementMethodId"], "name": p["name"]}
                                 for p in STATE["methods"] if p["memberId"] == member["memberId"]])


def credit_card(req, body, member):
    brands = {1: "Visa", 2: "MasterCard", 3: "Amex", 4: "Discover"}
    number = str(body.get("CreditCardNumber") or "")
    today = datetime.date.today()
    states = [s["stateId"] for s in STATE["states"] if s["countryId"] == body.get("CountryId")]
    if body.get("CreditCardType") not in brands or len(number) < 12:
        return err(400, "Enter the card type and number.")
    if (body.get("ExpirationYear") or 0, body.get("ExpirationMonth") or 0) < (today.year, today.month):
        return err(400, "The card has expired.")
    if not any(c["countryId"] == body.get("CountryId") for c in STATE["countries"]):
        return err(400, "Choose the billing country.")
    if (body.get("StateId") or 0) not in (states or [0]):
        return err(400, "Choose a state of the billing country.")
    STATE["methods"].append({"settlementMethodId": next(STATE["ids"]), "memberId": member["memberId"],
                             "name": "%s ending %s" % (brands[body["CreditCardType"]], number[-4:])})
    return ok()


def seller_fees(req, body, member):
    ids = [int(i) for i in req.query.get("tics", "").split(",") if i.strip()]
    if not ids or not all(free(member, i) for i in ids):
        return err(400, "Only your own tickets that are not listed or sent can be sold.")
    gross = float(req.query.get("ppt", 0)) * len(ids)
    fee = money(gross * STATE["rates"]["seller"])
    return ok(sellerFee=fee, proceeds=money(gross - fee))


def create_listing(req, body, member):
    ids = [int(i) for i in body.get("TicketIds") or []]
    events = {STATE["orders"][STATE["tickets"][i]["orderId"]]["eventId"] for i in ids if i in STATE["tickets"]}
    if not ids or not all(free(member, i) for i in ids) or len(events) != 1:
        return err(400, "Only your own tickets of one event that are not listed or sent can be listed.")
    if not body.get("AskingPrice"):
        return err(400, "Enter the asking price.")
    l = {"listingId": next(STATE["ids"]), "memberId": member["memberId"], "eventId": events.pop(), "ticketIds": ids,
         "pricePerTicket": body["AskingPrice"], "sellerNotes": body.get("ListingNotes") or "",
         "splitFormat": body.get("SplitFormat") or 0, "expirationFormat": body.get("OfferExpiryFormat") or 0,
         "isAlertsForNewBidsEnabled": (body.get("NotificationInfo") or {}).get("BidNotification") == 2}
    STATE["listings"][l["listingId"]] = l
    for i in ids:
        STATE["tickets"][i]["listingId"] = l["listingId"]
    pairs = [(STATE["tickets"][i], {"state": "Listed", "listingId": l["listingId"]}) for i in ids]
    return ok(listings=[listing_out(l)], orders=orders_of(pairs))


def update_listing(req, body, member):
    l = STATE["listings"].get(body.get("OfferListingId"))
    if l is None or l["memberId"] != member["memberId"] or body.get("Action") != "retract":
        return err(400, "Only your own open listings can be retracted.")
    del STATE["listings"][l["listingId"]]
    for i in l["ticketIds"]:
        STATE["tickets"][i]["listingId"] = None
    return ok()


def event_configs(req, body):
    events = sorted({l["eventId"] for l in STATE["listings"].values()})
    return ok(offers=[{"offerId": str(e), "event": STATE["events"][e]} for e in events])


def event_listings(req, body, event_id):
    return ok(offerListings=[offer_list(l) for l in STATE["listings"].values() if l["eventId"] == int(event_id)])


def seat_map(req, body, event_id):
    event = STATE["events"].get(int(event_id))
    if event is None:
        return 404, {"error": "no event " + event_id}
    return 200, json.dumps(event["seatMapUrl"]), "application/json"


def listing(req, body):
    l = STATE["listings"].get(int(req.query.get("ol") or 0))
    return ok(offerListings=[offer_list(l)] if l else [])


def buyer_price(l, quantity):
    """(subtotal, fees, total) of buying quantity tickets of listing l, or None when it can't be done."""
    if l is None or not 1 <= quantity <= len(l["ticketIds"]):
        return None
    subtotal = money(l["pricePerTicket"] * quantity)
    fees = money(subtotal * STATE["rates"]["buyer"])
    return subtotal, fees, money(subtotal + fees)


def buyer_fees(req, body):
    price = buyer_price(STATE["listings"].get(int(req.query.get("ol") or 0)), int(req.query.get("qtb") or 0))
    if price is None:
        return err(400, "That many tickets are not for sale in this listing.")
    return ok(subtotal=price[0], fees=price[1], total=price[2])


def buy(req, body, member):
    l = STATE["listings"].get(body.get("OfferListingId"))
    quantity = int(body.get("Quantity") or 0)
    price = buyer_price(l, quantity)
    if price is None or l["memberId"] == member["memberId"]:
        return err(400, "That many tickets are not for sale to you in this listing.")
    if not any(p["settlementMethodId"] == body.get("SettlementMethodId") and p["memberId"] == member["memberId"]
               for p in STATE["methods"]):
        return err(400, "Choose one of your payment methods.")
    if abs(price[2] - float(body.get("TotalPriceIncludingFeesAndTaxes") or 0)) > 0.005:
        return err(400, "The price has changed: the total is now %.2f." % price[2])
    order = {"orderId": next(STATE["ids"]), "eventId": l["eventId"]}
    STATE["orders"][order["orderId"]] = order
    bought, l["ticketIds"] = l["ticketIds"][:quantity], l["ticketIds"][quantity:]
    for i in bought:
        STATE["tickets"][i].update(orderId=order["orderId"], holder=member["memberId"], listingId=None)
    if not l["ticketIds"]:
        del STATE["listings"][l["listingId"]]
    STATE["trades"].append({"orderId": order["orderId"], "listingId": l["listingId"], "buyer": member["memberId"],
                            "ticketIds": bought, "total": price[2]})
    return ok()


def countries(req, body):
    return ok(countries=STATE["countries"])


def states(req, body):
    return ok(states=STATE["states"])


# (method, path pattern, handler, needs a signed-in member)
ROUTES = [
    ("POST", r"login\.svc/", login, False),
    ("POST", r"login\.svc/create", create, False),
    ("POST", r"members\.svc/delete", logout, True),
    ("POST", r"members\.svc/groupedtickets", grouped_tickets, True),
    ("POST", r"members\.svc/offerlistings", listed, True),
    ("POST", r"members\.svc/paymentsettlementmethods", payment_methods, True),
    ("POST", r"members\.svc/creditcards", credit_card, True),
    ("GET", r"transfers\.svc/", transfers, True),
    ("POST", r"transfers\.svc/", transfer, True),
    ("POST", r"transfers\.svc/([^/]+)/recalltransfer", recall, True),
    ("GET", r"countries\.svc/", countries, False),
    ("GET", r"states\.svc/", states, False),
    ("GET", r"trades\.svc/sellerfeecalculations", seller_fees, True),
    ("GET", r"trades\.svc/buyerfeecalculations", buyer_fees, False),
    ("POST", r"trades\.svc/", buy, True),
    ("POST", r"offerlistings\.svc/createofferlisting", create_listing, True),
    ("POST", r"offerlistings\.svc/updateofferlisting", update_listing, True),
    ("GET", r"siteskins\.svc/\d+/eventconfigs", event_configs, False),
    ("GET", r"eventconfigs\.svc/offerlistings", listing, False),
    ("GET", r"eventconfigs\.svc/(\d+)/offerlistings", event_listings, False),
    ("GET", r"eventconfigs\.svc/(\d+)/venueseatingmaps", seat_map, False),
]


def handle(req):
    path = req.path.lstrip("/").lower()
    if req.method == "POST" and path in ("forgotpassword.aspx", "report/bug", "report/analytics"):
        standin.record(req)
        if path == "forgotpassword.aspx":
            return 200, "<html><body>If the address is known, a reset link was sent.</body></html>", "text/html"
        return 200, {}
    if req.method == "GET" and path.startswith("posters/"):
        poster = standin.data_file("ticketing", "posters", os.path.basename(path))
        if os.path.isfile(poster):
            with open(poster, "rb") as f:
                return 200, f.read(), "image/png"
    for method, pattern, handler, needs_member in ROUTES:
        m = re.fullmatch(pattern, path)
        if m and req.method == method:
            if state() is None:
                return 503, {"error": "no ticketing/data.json under --data"}
            if req.headers.get("Authorization") != STATE["auth"]:
                return 401, {"error": "unknown API client"}
            args = [req, req.json() or {}]
            if needs_member:
                member = session(req)
                if member is None:
                    return err(401, "Your session has ended. Please sign in again.")
                args.append(member)
            return handler(*args, *m.groups())
    return None
